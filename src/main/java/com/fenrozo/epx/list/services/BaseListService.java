/*
 * Abstract Android Service base with no members of its own; subclasses must still supply onBind.
 */
package com.fenrozo.epx.list.services;

import android.app.Service;

public abstract class BaseListService extends Service {
}
