package com.fenrozo.epx.list;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The simulated device's package manager cannot register package monitors (Robolectric 4.18.1
 * on SDK 35), which ShareActionProvider's chooser model does; on this device no packages come
 * and go, so registering is a no-op.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    @Implementation
    protected void unregister() {
    }
}
