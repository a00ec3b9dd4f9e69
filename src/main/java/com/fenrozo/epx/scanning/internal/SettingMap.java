/*
 * Maps each group and setting pair to its SettingAndValue under the string key groupId/settingId,
 * so group 3 with setting 7 is stored as "3/7". No argument is checked for null: a null group or
 * setting makes key throw NullPointerException.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;

import java.util.Collection;
import java.util.HashMap;

public class SettingMap {
	private HashMap <String, SettingAndValue> settings;
	
	public SettingMap() {
		settings = new HashMap <String, SettingAndValue> ();
	}
	
	private static String key(SettingGroup group, Setting setting) {
		return group.getId() + "/" + setting.getId();
	}

	public void clear() {
		settings.clear();
	}
	
	public SettingAndValue get(SettingGroup group, Setting setting) {
		return settings.get(key(group, setting));
	}

	public Integer getFlags(SettingGroup group, Setting setting) {
		SettingAndValue sav = settings.get(key(group, setting));
		
		// Reads the field directly; null means the pair has no entry.
		return (sav == null) ? null : sav.flags;
	}

	public Object getValue(SettingGroup group, Setting setting) {
		SettingAndValue sav = settings.get(key(group, setting));
		
		return (sav == null) ? null : sav.value;
	}

	public void put(SettingAndValue sav) {
		settings.put(key(sav.group, sav.setting), sav);
	}

	public void remove(SettingGroup group, Setting setting) {
		settings.remove(key(group, setting));
	}

	public int size() {
		return settings.size();
	}

	public Collection<SettingAndValue> values() {
		return settings.values();
	}
}
