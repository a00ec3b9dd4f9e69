/*
 * Defines a Binder interface for calling a scanner service driver across processes, through get,
 * set and setCallback. Stub is the service side: it unpacks each incoming transaction by code,
 * calls the matching method on itself and writes the result into the reply. Proxy is the caller
 * side: it packs the arguments in the same order, sends the transaction to the remote binder and
 * reads the reply back. asInterface picks between the local object and a Proxy, so callers use the
 * interface the same way in either case.
 */
package com.fenrozo.epx.scanning.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * An interface for interacting with a scanner service driver.
 *
 */
public interface IScanDriver extends IInterface {

    public static abstract class Stub extends Binder implements IScanDriver {
        /**
         * Written as an interface token by every Proxy call and checked by enforceInterface in
         * each Stub case, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanDriver";

        /**
         * These codes are the wire identifiers for the three methods; renumbering them breaks any
         * peer built with the old values.
         */
        static final int TRANSACTION_set = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_get = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface returns it and
            // asInterface can skip the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IScanDriver interface, generating a
         * proxy if needed.
         */
        public static IScanDriver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IScanDriver))) {
                return ((IScanDriver) iin);
            }
            // Otherwise the binder belongs to another process, and every call goes through
            // parcels.
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_set: {
                data.enforceInterface(DESCRIPTOR);
                // Reads must follow the Proxy's write order exactly: item, group, id, then an int
                // flag where nonzero means a parcelled ParcelableObject follows and zero means
                // null.
                long _item = data.readLong();
                long _group = data.readLong();
                long _id = data.readLong();
                ParcelableObject _value;
                if (0 != data.readInt()) {
                    _value = ParcelableObject.CREATOR.createFromParcel(data);
                } else {
                    _value = null;
                }
                long _errorsResult = this.set(_item, _group, _id, _value);
                // Writes the no-exception header that the Proxy's readException consumes before it
                // reads the long result.
                reply.writeNoException();
                reply.writeLong(_errorsResult);
                return true;
            }
            case TRANSACTION_get: {
                data.enforceInterface(DESCRIPTOR);
                long _item = data.readLong();
                long _group = data.readLong();
                long _id = data.readLong();
                ParcelableObject _result = this.get(_item, _group, _id);
                reply.writeNoException();
                if ((_result != null)) {
                    reply.writeInt(1);
                    // The leading 1 or 0 mirrors the null flag used for set's argument; the
                    // return-value flag tells the object it is being written as a method result.
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_setCallback: {
                data.enforceInterface(DESCRIPTOR);
                // The callback travels as a binder and is turned back into an interface before
                // being handed to setCallback.
                IScanDriverCallback _cb = IScanDriverCallback.Stub.asInterface(data.readStrongBinder());
                this.setCallback(_cb);
                reply.writeNoException();
                return true;
            }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IScanDriver {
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

            /**
             * Set or clear a settings group, a single setting, or a setting
             * group and a setting.
             */
            public long set(long item, long group, long id, ParcelableObject value) throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(item);
                    _data.writeLong(group);
                    _data.writeLong(id);
                    if ((value != null)) {
                        _data.writeInt(1);
                        value.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags of 0 make this a blocking two-way call, so the reply is filled by the
                    // time transact returns.
                    mRemote.transact(Stub.TRANSACTION_set, _data, _reply, 0);
                    // Rethrows any exception the Stub side wrote into the reply, before the result
                    // is read.
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Get a settings group, a single setting, or a single setting group
             * and setting.
             */
            public ParcelableObject get(long item, long group, long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ParcelableObject _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(item);
                    _data.writeLong(group);
                    _data.writeLong(id);
                    mRemote.transact(Stub.TRANSACTION_get, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the Stub's 1 or 0 flag: only a nonzero flag is followed by an
                    // object.
                    if (0 != _reply.readInt()) {
                        _result = ParcelableObject.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Set the callback that receives notifications of driver events.
             */
            public void setCallback(IScanDriverCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the Stub passes to
                    // IScanDriverCallback.Stub.asInterface.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_setCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public ParcelableObject get(long item, long group, long id) throws RemoteException;

    public long set(long item, long group, long id, ParcelableObject value) throws RemoteException;

    public void setCallback(IScanDriverCallback cb) throws RemoteException;
}
