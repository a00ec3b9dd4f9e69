package com.fenrozo.epx.scanning.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The callback a scan driver is given through IScanDriver.setCallback. It is handed over as a
 * binder and declares no calls of its own.
 */
public interface IScanDriverCallback extends IInterface {

    public static abstract class Stub extends Binder implements IScanDriverCallback {
        private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanDriverCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IScanDriverCallback interface, generating a proxy if
         * needed.
         */
        public static IScanDriverCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IScanDriverCallback))) {
                return ((IScanDriverCallback) iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IScanDriverCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
