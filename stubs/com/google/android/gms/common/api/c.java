/*
 * Stand-in for Google Play services, which cannot be had here: a device without Play services.
 * f.a(context) reports them missing, so LocationService uses android.location instead. Only the
 * obfuscated members that LocationService names exist.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/** The API client. Connecting fails, as there are no Play services to connect to. */
public class c {
    private final c_2 failedListener;

    private c(c_2 failedListener) {
        this.failedListener = failedListener;
    }

    /** connect() */
    public void e() {
        if (failedListener != null) {
            failedListener.a(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        }
    }

    /** disconnect() */
    public void g() {
    }

    /** Builder */
    public static class a {
        private c_2 failedListener;

        public a(Context context) {
        }

        /** addApi() */
        public a a(Object api) {
            return this;
        }

        /** addConnectionCallbacks() */
        public a a(b callbacks) {
            return this;
        }

        /** addOnConnectionFailedListener() */
        public a a(c_2 listener) {
            failedListener = listener;
            return this;
        }

        /** build() */
        public c b() {
            return new c(failedListener);
        }
    }

    /** ConnectionCallbacks: a(Bundle) on connect, a(int) on suspension. */
    public interface b {
        void a(Bundle bundle);

        void a(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c_2 {
        void a(ConnectionResult result);
    }
}
