/*
 * Defines a Binder interface to a scanning service with six calls: read and write a setting by
 * scanner, group and setting id, fetch changes since a time, fetch customizable settings, register
 * a callback, and add a scan receiver. A client passes an IBinder to Stub.asInterface and gets
 * back either the local implementation or a Proxy. The Proxy writes the interface token and
 * arguments into a Parcel, sends them under a transaction code and reads back an exception header
 * plus any result. On the service side, Stub.onTransact checks the token, reads the arguments in
 * the same order, calls the concrete method and writes the reply. Both ends must agree on the
 * codes, the argument order and the int presence marker written before each nullable
 * ParcelableObject.
 */
package com.fenrozo.epx.scanning.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Private service interface for communicating with ScanService */
public interface IScanService extends IInterface {

  public abstract class Stub extends Binder implements IScanService {
    /**
     * Interface token written first by every Proxy call and checked by enforceInterface on the
     * service side, which throws SecurityException when the token does not match.
     */
    private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanService";
    /**
     * Transaction codes shared by Proxy and onTransact. They must stay identical on both ends and
     * distinct from each other, because onTransact switches on them.
     */
    static final int TRANSACTION_addScanReceiver = 4;
    static final int TRANSACTION_get = 2;
    static final int TRANSACTION_getChangesSince = 6;
    static final int TRANSACTION_getCustomizable = 5;
    static final int TRANSACTION_set = 1;
    static final int TRANSACTION_setCallback = 3;

    /**
     * Client-side implementation used when the binder is not local. Every method is a blocking
     * round trip, since transact is called with flags 0, and each one recycles both parcels in a
     * finally block, even when transact or readException throws.
     */
    private static class Proxy implements IScanService {
      private IBinder mRemote;

      Proxy(IBinder remote) {
         mRemote = remote;
      }

      /**
       * Sends the component name, the int type and the receiver binder, in that order. A null
       * receiver is sent as a null binder.
       */
      public void addScanReceiver(String componentName, int type, IScanReceiver brs) throws RemoteException {
         Parcel _data = Parcel.obtain();
         Parcel _reply = Parcel.obtain();
         try {
            _data.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
            _data.writeString(componentName);
            _data.writeInt(type);
            _data.writeStrongBinder(brs != null ? brs.asBinder() : null);
            mRemote.transact(TRANSACTION_addScanReceiver, _data, _reply, 0);
            // readException rethrows, in the caller, any exception the service recorded in its
            // reply, so failures on the service side surface here rather than as a silent empty
            // result.
            _reply.readException();
         } finally {
            _reply.recycle();
            _data.recycle();
         }
      }

      @Override

      public IBinder asBinder() {
         return mRemote;
      }

      /**
       * Sends the three ids as longs. The reply holds an int marker: nonzero means a
       * ParcelableObject follows, and zero means the service returned null. This matches what
       * onTransact writes for TRANSACTION_get.
       */
      @Override
      public ParcelableObject get(long scannerId, long groupId, long settingId) throws RemoteException {
         Parcel _data = Parcel.obtain();
         Parcel _reply = Parcel.obtain();
         ParcelableObject _result = null;
         try {
            _data.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
            _data.writeLong(scannerId);
            _data.writeLong(groupId);
            _data.writeLong(settingId);
            mRemote.transact(TRANSACTION_get, _data, _reply, 0);
            _reply.readException();
            if (0 != _reply.readInt()) {
              _result = ParcelableObject.CREATOR.createFromParcel(_reply);
            }
            else {
              _result = null;
            }
         } finally {
            _reply.recycle();
            _data.recycle();
         }
         return _result;
      }

      /**
       * Sends the scanner id and then the time value. The reply uses the same presence marker as
       * get, so a null result on the service side comes back as null here.
       */
      @Override
      public ParcelableObject getChangesSince(long scannerId, long since) throws RemoteException {
         Parcel _data = Parcel.obtain();
         Parcel _reply = Parcel.obtain();
         ParcelableObject _result = null;
         try {
            _data.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
            _data.writeLong(scannerId);
            _data.writeLong(since);
            mRemote.transact(TRANSACTION_getChangesSince, _data, _reply, 0);
            _reply.readException();
            if (0 != _reply.readInt()) {
              _result = ParcelableObject.CREATOR.createFromParcel(_reply);
            }
            else {
              _result = null;
            }
         } finally {
            _reply.recycle();
            _data.recycle();
         }
         return _result;
      }

      /**
       * Sends only the scanner id. A zero marker in the reply yields null.
       */
      @Override

      public ParcelableObject getCustomizable(long scannerId) throws RemoteException {
         Parcel _data = Parcel.obtain();
         Parcel _reply = Parcel.obtain();
         ParcelableObject _result = null;
         try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeLong(scannerId);
            mRemote.transact(TRANSACTION_getCustomizable, _data, _reply, 0);
            _reply.readException();
            if (0 != _reply.readInt()) {
              _result = ParcelableObject.CREATOR.createFromParcel(_reply);
            }
            else {
              _result = null;
            }
         } finally {
            _reply.recycle();
            _data.recycle();
         }
         return _result;
      }

      public String getInterfaceDescriptor() {
         return DESCRIPTOR;
      }
      /**
       * Writes the three ids, then the marker 1 followed by the value, or the marker 0 alone for
       * null. onTransact reads that marker to decide whether to rebuild a ParcelableObject or pass
       * null. The returned long is read only after readException has found no recorded exception.
       */
      @Override
      public long set(long scannerId, long groupId, long settingId, ParcelableObject value) throws RemoteException {
         Parcel _data = Parcel.obtain();
         Parcel _reply = Parcel.obtain();
         long _result;
         try {
            _data.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
            _data.writeLong(scannerId);
            _data.writeLong(groupId);
            _data.writeLong(settingId);
            if (value != null) {
              _data.writeInt(1);
              // ParcelableObject.writeToParcel ignores the flags argument and writes only the
              // wrapped value.
              value.writeToParcel(_data, 0);
            }
            else {
              _data.writeInt(0);
            }
            mRemote.transact(TRANSACTION_set, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readLong();
         } finally {
            _reply.recycle();
            _data.recycle();
         }
         return _result;
      }

      /**
       * On the wire the callback binder comes before the component name, which is the reverse of
       * the order addScanReceiver uses; onTransact reads them in this same order.
       */
      @Override

      public void setCallback(IScanServiceCallback cb, String componentName) throws RemoteException {
         Parcel _data = Parcel.obtain();
         Parcel _reply = Parcel.obtain();
         try {
            _data.writeInterfaceToken("com.fenrozo.epx.scanning.internal.IScanService");
            _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
            _data.writeString(componentName);
            mRemote.transact(TRANSACTION_setCallback, _data, _reply, 0);
            _reply.readException();
         } finally {
            _reply.recycle();
            _data.recycle();
         }
      }
    }

    /**
     * Registers this object under DESCRIPTOR. That lets asInterface, in the same process, return
     * this object directly instead of wrapping it in a Proxy.
     */
    public Stub() {
       attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. If queryLocalInterface finds an IScanService registered
     * under DESCRIPTOR, that local object is returned. Otherwise the result is a new Proxy that
     * sends every call through transact.
     */
    public static IScanService asInterface(IBinder obj) {
       if (obj == null) {
         return null;
      }
       android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IScanService) {
         return (IScanService) iin;
      }
       return new IScanService.Stub.Proxy(obj);
    }

    @Override

    public IBinder asBinder() {
       return this;
    }

    /**
     * Dispatches an incoming call by its code. Each case checks the token, reads the arguments in
     * the order the Proxy wrote them and calls the implementation. It then writes the no-exception
     * header before any result, so the Proxy's readException passes and its next read finds the
     * result.
     */
    @Override

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
       switch (code) {
         // Answers the platform's descriptor query with DESCRIPTOR, without checking a token
         // first.
         case INTERFACE_TRANSACTION: {
            reply.writeString(DESCRIPTOR);
            return true;
         }

         case TRANSACTION_set: {
            data.enforceInterface(DESCRIPTOR);
            long scannerId = data.readLong();
            long groupId = data.readLong();
            long settingId = data.readLong();

            ParcelableObject _arg3;
            // Marker written by Proxy.set: nonzero means a ParcelableObject follows, and zero
            // means null was passed.
            if (0 != data.readInt()) {
              _arg3 = ParcelableObject.CREATOR.createFromParcel(data);
            }
            else {
              _arg3 = null;
            }
            long _result = set(scannerId, groupId, settingId, _arg3);
            reply.writeNoException();
            reply.writeLong(_result);
            return true;
         }

         case TRANSACTION_get: {
            data.enforceInterface(DESCRIPTOR);
            long scannerId = data.readLong();
            long groupId = data.readLong();
            long settingId = data.readLong();
            ParcelableObject _result = get(scannerId, groupId, settingId);
            reply.writeNoException();
            // Mirrors what Proxy.get expects: 1 followed by the object, or 0 alone for null.
            // ParcelableObject ignores the flag value 1 passed to writeToParcel.
            if (_result != null) {
              reply.writeInt(1);
              _result.writeToParcel(reply, 1);
            }
            else {
              reply.writeInt(0);
            }
            return true;
         }

         case TRANSACTION_setCallback: {
            data.enforceInterface(DESCRIPTOR);
            // Reads the callback binder and then the name, in the order Proxy.setCallback wrote
            // them.
            IScanServiceCallback _arg0 = IScanServiceCallback.Stub.asInterface(data.readStrongBinder());
            String _arg1 = data.readString();
            setCallback(_arg0, _arg1);
            reply.writeNoException();
            return true;
         }

         case TRANSACTION_addScanReceiver: {
            data.enforceInterface(DESCRIPTOR);
            String _arg0 = data.readString();
            int _arg1 = data.readInt();
            // Reads the name, then the int type, then the receiver binder, matching
            // Proxy.addScanReceiver.
            IScanReceiver _arg2 = IScanReceiver.Stub.asInterface(data.readStrongBinder());
            addScanReceiver(_arg0, _arg1, _arg2);
            reply.writeNoException();
            return true;
         }

         case TRANSACTION_getCustomizable: {
            data.enforceInterface(DESCRIPTOR);
            long scannerId = data.readLong();
            ParcelableObject _result = getCustomizable(scannerId);
            reply.writeNoException();
            if (_result != null) {
              reply.writeInt(1);
              _result.writeToParcel(reply, 1);
            }
            else {
              reply.writeInt(0);
            }
            return true;
         }

         case TRANSACTION_getChangesSince: {
            data.enforceInterface(DESCRIPTOR);
            long scannerId = data.readLong();
            long since = data.readLong();
            ParcelableObject _result = getChangesSince(scannerId, since);
            reply.writeNoException();
            if (_result != null) {
              reply.writeInt(1);
              _result.writeToParcel(reply, 1);
            }
            else {
              reply.writeInt(0);
            }
            return true;
         }
       }
       // Codes not handled above go to Binder's default onTransact.
       return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * Only the position of each parameter matters on the wire, so the parameter names here may
   * differ from those used in the Proxy.
   */
  public void addScanReceiver(String componentName, int intentOrType, IScanReceiver brs) throws RemoteException;

  public ParcelableObject get(long scannerId, long groupId, long settingId) throws RemoteException;

  public ParcelableObject getChangesSince(long scannerID, long millis) throws RemoteException;

  public ParcelableObject getCustomizable(long scannerId) throws RemoteException;

  public long set(long scannerId, long groupId, long settingId, ParcelableObject value) throws RemoteException;

  public void setCallback(IScanServiceCallback cb, String moduleName) throws RemoteException;
}
