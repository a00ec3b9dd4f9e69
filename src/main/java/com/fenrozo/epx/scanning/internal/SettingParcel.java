/*
 * Serializable snapshot of one setting entry: the group and setting travel as their ids, and the
 * value is wrapped in a ParcelableObject that getValue unwraps. toString builds a SettingAndValue
 * from the parcel and prints that.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;

import java.io.Serializable;

public class SettingParcel implements Serializable {
	private static final long serialVersionUID = 1L;
	private ParcelableObject value;
	public long groupId;
	public long settingId;
	public int flags;

	public SettingParcel(SettingGroup group, Setting setting, Object value, int flags) {
		this.groupId = group.getId();
		this.settingId = setting.getId();
		this.value = new ParcelableObject(value);
		this.flags = flags;
	}

	public SettingParcel(SettingAndValue sav) {
		groupId = sav.group.getId();
		settingId = sav.setting.getId();
		value = new ParcelableObject(sav.value);
		flags = sav.flags;
	}

	Object getValue() {
		return value.getObject();
	}

	public String toString() {
		return (new SettingAndValue(this)).toString();
	}
}
