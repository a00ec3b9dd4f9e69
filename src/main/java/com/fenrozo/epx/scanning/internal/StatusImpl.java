/*
 * Adds no state beyond serialVersionUID; the id, name and texts go to CustomizableImpl's
 * constructor.
 */
package com.fenrozo.epx.scanning.internal;

/** Basic implementation of Status. */
public class StatusImpl extends CustomizableImpl implements Status {
    private static final long serialVersionUID = 1L;

    public StatusImpl(long id, String name, String description, String shortDescription) {
        super(id, name, description, shortDescription);
    }
}
