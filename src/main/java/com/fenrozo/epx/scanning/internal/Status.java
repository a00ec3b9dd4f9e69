package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Customizable;

/** A result status of the scan service, identified by its id. */
public interface Status extends Customizable {
}
