package com.fenrozo.epx.scanning.api;

/** A setting of a group together with its flags and current value. */
public interface SettingInfo {
    public int getFlags();

    public Setting getSetting();

    public SettingGroup getSettingGroup();

    public Object getValue();

    public boolean hasFlag(int flag);
}
