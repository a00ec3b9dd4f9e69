/*
 * Keeps setting values in memory, one SettingAndValue per group and setting pair, plus an index of
 * the settings each group has received. put stores an entry and records it under its group. delete
 * and deleteAllSettings keep entries but reset flags to 0 and value to null, while remove drops an
 * entry from both maps. The live queries filter on those reset fields, and getChangesSince turns
 * entries changed at or after a given time into SettingParcel objects.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SettingCache {
	/**
	 * Keyed by key(group, setting); only put adds entries here.
	 */
	private HashMap <UUID, SettingAndValue> settings;
	private HashMap <SettingGroup, HashSet <Setting>> children;
	
	public SettingCache() {
		settings = new HashMap <UUID, SettingAndValue> ();
		children = new HashMap <SettingGroup, HashSet <Setting>> ();
	}
	
	/**
	 * Packs both ids whole into one UUID, with the group id as the high 64 bits and the setting id
	 * as the low 64 bits, so group 3 with setting 7 gives UUID(3, 7) and no two pairs share a key;
	 * returns null if either argument is null.
	 */
	private static UUID key(SettingGroup group, Setting setting) {
		UUID uuid = null;
		
		if ((group != null) && (setting != null))
			uuid = new UUID(group.getId(), setting.getId());
		return uuid;
	}

	public void clear() {
		settings.clear();
	}
	
	public void delete(SettingGroup group, Setting setting) {
		SettingAndValue sav = get(group, setting);
		
		if (sav != null) {
			// The entry stays in the map, so getAllChildren and getAllSettings still include it,
			// but getLiveSettings leaves it out.
			sav.setFlags(0);
			sav.setValue(null);
		}
	}
	
	public void deleteAllSettings() {
		for (SettingAndValue sav : settings.values()) {
			sav.setFlags(0);
			sav.setValue(null);
		}
	}
	
	public SettingAndValue get(SettingGroup group, Setting setting) {
		return ((group == null) || (setting == null)) ? null : settings.get(key(group, setting));
	}

	public Set<Setting> getAllChildren(SettingGroup group) {
		HashSet<Setting> h = children.get(group);
		
		return (h == null) ? Collections.<Setting> emptySet() : h;
	}

	public Collection<SettingAndValue> getAllSettings() {
		return settings.values();
	}
	
	public boolean getBooleanValue(SettingGroup group, Setting setting, boolean defaultValue) {
		try {
			// A stored value that is not a Boolean throws ClassCastException here, and the default
			// is returned instead.
			Boolean b = (Boolean) getValue(group, setting, defaultValue);
			return b;
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	public List<SettingParcel> getChangesSince(long lastChange) {
		List <SettingParcel> list = new ArrayList<SettingParcel> ();
		
		for (SettingAndValue pair : settings.values()) {
			// The test is inclusive, so an entry changed exactly at lastChange is reported again.
			if (pair.lastChange >= lastChange)
				list.add(new SettingParcel(pair));
		}
		return list;
	}

	public Integer getFlags(SettingGroup group, Setting setting) {
		// No null guard is needed: put never stores a null key, so a null group or setting finds
		// nothing and yields null.
		SettingAndValue sav = settings.get(key(group, setting));
		
		return (sav == null) ? null : sav.getFlags();
	}

	public int getIntValue(SettingGroup group, Setting setting, Integer defaultValue) {
		try {
			int i = (Integer) getValue(group, setting, defaultValue);
			return i;
		}
		catch (Exception e) {
			return defaultValue;
		}
	}
	
	public Set<Setting> getLiveChildren(SettingGroup group) {
		HashSet<Setting> h = children.get(group);
		
		if (h == null)
			return Collections.<Setting> emptySet();
		else {
			HashSet <Setting> live = new HashSet <Setting> ();

			for (Setting setting : h) {
				if (!isDeleted(group, setting))
					live.add(setting);
			}
			return live;
		}
	}
	
	public Collection<SettingAndValue> getLiveSettings() {
		Collection<SettingAndValue> allSettings = getAllSettings();
		ArrayList <SettingAndValue> live = new ArrayList <SettingAndValue> ();
		
		for (SettingAndValue sav : allSettings) {
			// Needs both a value and nonzero flags; an entry reset by delete fails both tests.
			if ((sav.getValue() != null) && (sav.getFlags() != 0))
				live.add(sav);
		}
		return live;
	}

	public Collection<SettingGroup> getSettingGroups() {
		return children.keySet();
	}

	public Object getValue(SettingGroup group, Setting setting) {
		SettingAndValue sav = settings.get(key(group, setting));
		
		return (sav == null) ? null : sav.getValue();
	}

	public Object getValue(SettingGroup group, Setting setting, Object defaultValue) {
		Object value = getValue(group, setting);
		
		return (value == null) ? defaultValue : value;
	}

	public boolean isDeleted(SettingGroup group, Setting setting) {
		SettingAndValue sav = get(group, setting);
		
		// A pair that was never put, or was removed, counts as deleted.
		return (sav == null) ? true : sav.isDeleted();
	}

	public void put(final SettingAndValue sav) {
		if (sav.group == null)
			throw new RuntimeException("SettingGoup must not be null");

		if (sav.setting == null)
			throw new RuntimeException("Setting must not be null");

		// A second put for the same pair replaces the earlier entry, and adding the setting to its
		// group's set again leaves that set unchanged.
		settings.put(key(sav.group, sav.setting), sav);
		HashSet <Setting> h = children.get(sav.group);
		
		if (h == null) {
			h = new HashSet <Setting> ();
			children.put(sav.group, h);
		}
		h.add(sav.setting);
	}

	public void remove(SettingGroup group, Setting setting) {
		get(group, setting);
		HashSet <Setting> h = children.get(group);
		
		if (h != null)
			h.remove(setting);
		settings.remove(key(group, setting));
	}
}
