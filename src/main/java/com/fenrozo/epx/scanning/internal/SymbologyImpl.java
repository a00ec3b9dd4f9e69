/*
 * Symbology built on the setting group implementation; the copy constructor rebuilds one from any
 * Symbology's id, name and both descriptions, and the three-argument constructor leaves the short
 * description null.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Symbology;

public class SymbologyImpl extends SettingGroupImpl implements Symbology {
	private static final long serialVersionUID = 1L;

	public SymbologyImpl(long id, String name, String description) {
		this(id, name, description, null);
	}

	public SymbologyImpl(long id, String name, String description, String shortDescription) {
		super(id, name, description, shortDescription);
	}

	public SymbologyImpl(Symbology symbology) {
		this(symbology.getId(), symbology.getName(), symbology.getDescription(), symbology.getShortDescription());
	}
}
