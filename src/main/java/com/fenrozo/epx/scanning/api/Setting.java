package com.fenrozo.epx.scanning.api;

import java.util.List;

/** A setting that can be read and written within a SettingGroup. */
public interface Setting extends Customizable {
    public Type getType();

    /** The type of a setting's value. */
    public interface Type extends Customizable {
        /** The class that values of this type have. */
        public Class<?> myClass();
    }

    /** An integer setting bounded by a minimum and a maximum. */
    public interface Range extends Setting {
        public int getMax();

        public int getMin();
    }

    /** A setting that takes one of several named values. */
    public interface Choice extends Setting {
        public List<String> getNames();

        public List<Object> getValues();
    }
}
