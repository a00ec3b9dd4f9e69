/*
 * Concrete settings: SettingImpl pairs Customizable identity with a Setting.Type, RangeImpl adds
 * integer bounds, ChoiceImpl adds parallel name and value lists, and TypeImpl is a type that
 * carries a Class object.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SettingImpl extends CustomizableImpl implements Setting {
	private static final long serialVersionUID = 1L;
	private Setting.Type type;
	
	/**
	 * Without a separate short description, the full description is used for both.
	 */
	public SettingImpl(long id, String name, String description, Setting.Type type) {
		this(id, name, description, description, type);
	}

	public SettingImpl(long id, String name, String description, String shortDescription, Setting.Type type) {
		super(id, name, description, shortDescription);
		this.type = type;
	}

	public Setting.Type getType() {
		return type;
	}
	
	public String toString() {
        return getName() + "[" + type + "]";
	}
	
	public static class RangeImpl extends SettingImpl implements Setting.Range {
		private static final long serialVersionUID = -8786310986783031578L;
		private int min;
        private int max;
        
        /**
         * Bounds are stored as given; the constructor does not compare min with max.
         */
        public RangeImpl(long id, String name, String description, String shortDescription, int min, int max) {
            super(id, name, description, shortDescription, com.fenrozo.epx.scanning.api.Constants.Types.RANGE);
            this.min = min;
            this.max = max;
        }

		public int getMax() {
            return max;
		}
		
		public int getMin() {
            return min;
		}
	}

	public static class ChoiceImpl extends SettingImpl implements Setting.Choice {
		private static final long serialVersionUID = 1L;
		private ArrayList<String> names;
		private ArrayList<Serializable> values;

		/**
		 * Arguments alternate name and value: ("Off", 0, "On", 1) gives names [Off, On] and values
		 * [0, 1], and index i in one list matches index i in the other. A non-String at an even
		 * position throws ClassCastException, and an odd count leaves the last name without a
		 * value.
		 */
		public ChoiceImpl(long id, String name, String description, String shortDescription, Serializable ...nameValuePairs) {
            super(id, name, description, shortDescription, com.fenrozo.epx.scanning.api.Constants.Types.CHOICE);

            names = new ArrayList<String> ();
            values = new ArrayList<Serializable> ();
            
            for (int i = 0; i < nameValuePairs.length; ++i) {
            	if (i % 2 == 0)
            		names.add((String) nameValuePairs[i]);
            	else
            		values.add(nameValuePairs[i]);
            }
        }

        public List<String> getNames() {
            return names;
        }
        
        /**
         * Casts the stored list instead of copying it, so callers see the same list that the
         * constructor filled.
         */
        public List<Object> getValues() {
        	return (List<Object>)(List<?>)values;
        }
    }

	public static class TypeImpl extends CustomizableImpl implements Setting.Type {
		private static final long serialVersionUID = 1L;
		private Class<?> myClass;
	
		public TypeImpl(long id, String name, Class<?> clazz, String description) {
			super(id, name, description, description);
			myClass = clazz;
		}

		public Class<?> myClass() {
			return myClass;
		}
	}
}
