/*
 * Concrete setting group with an id, a name and descriptions; the three-argument constructor
 * leaves the short description null.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.SettingGroup;

public class SettingGroupImpl extends CustomizableImpl implements SettingGroup {
	private static final long serialVersionUID = 1L;

	public SettingGroupImpl(long id, String name, String description) {
		this(id, name, description, null);
	}

	public SettingGroupImpl(long id, String name, String description, String shortDescription) {
		super(id, name, description, shortDescription);
	}
}
