/*
 * Registers every constructed object in one static map keyed by its long id, so any code can look
 * an object up with get or list all of them with getAll. The constructor stores the fields and
 * then calls add, which rejects a second object whose id is already present. Equality and hashing
 * go by id alone.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Customizable;
import com.fenrozo.epx.scanning.api.ScanError;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.api.Symbology;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * Base class for settings, setting groups, symbologies, and scan errors.
 * This class stores each object that is created in an internal map.
 *
 */
public class CustomizableImpl implements Customizable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Static fields are never serialized, and deserializing an instance skips this class's
     * constructor, so deserialized copies never reach this map.
     */
    private static transient HashMap<Long, Customizable> map = new HashMap<Long, Customizable>();

    private String description;
    private String name;
    private String shortDescription;
    private long id;

    // Reference the constants so that their classes get loaded.
    static {
        // Static initializers run in textual order, so map is already built when these references
        // load the constant classes, and any instances those classes construct can register
        // through add.
        SettingGroup group = com.fenrozo.epx.scanning.api.Constants.SettingGroups.BEEP_FAIL;
        Setting setting = com.fenrozo.epx.scanning.api.Constants.Settings.ENABLE;
        ScanError error = com.fenrozo.epx.scanning.api.Constants.ScanErrors.ERROR_GENERIC;
        Symbology symbology = com.fenrozo.epx.scanning.api.Constants.Symbologies.SYMBOLOGY_AU_POST;
        Setting allSettings = Constants.ALL_SETTINGS;
    }

    protected CustomizableImpl(long id, String name, String description, String shortDescription) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.shortDescription = shortDescription;
        // Called last, so getId and getName already return what the map key and debugString need.
        add(this);
    }

    /**
     * Add a customizable object.
     *
     * @param object
     */
    public static void add(Customizable object) {
        Customizable old = map.get(object.getId());
        if (old != null) {
        	// For example, an id of 26 prints as 0x1AL; the object registered first keeps its
        	// slot.
        	throw new IllegalArgumentException(String.format("Object with id 0x%XL already exists! Won't replace %s with %s.", object.getId(), debugString(old), debugString(object)));
        } else {
        	map.put(object.getId(), object);
        }
    }

    private static String debugString(Customizable object) {
    	return object.getClass().getSimpleName() + "." + object.getName();
	}

    /**
     * Retrieve the Customizable object with the given id. Returns null if there
     * is no such object.
     */
    public static Customizable get(long id) {
        return map.get(id);
    }

    /**
     * Retrieve all Customizable objects.
     */
    public static Collection<Customizable> getAll() {
        // A view backed by the map, so objects added later show up in it.
        return map.values();
    }

	@Override
	public boolean equals(Object o) {
		return (o instanceof Customizable && (((Customizable) o).getId() == this.id));
	}

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getShortDescription() {
        return shortDescription != null ? shortDescription : description;
    }

	@Override
	public int hashCode() {
		// The cast keeps only the low 32 bits: ids 5 and 0x100000005L both hash to 5 but stay
		// unequal under equals.
		return (int) id;
	}

    @Override
    public String toString() {
        return name;
    }
}
