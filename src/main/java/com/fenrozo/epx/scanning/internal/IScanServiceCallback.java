/*
 * Binder glue for the three calls the scan service makes back to a client: scanners available,
 * settings changed and scan status. Each Proxy method writes the interface token and then its
 * arguments in a fixed order, and sends them with flags 0, so the caller blocks until the reply
 * arrives. onTransact reads the same fields in the same order and dispatches by transaction code.
 * Object arguments carry a leading 1/0 presence marker, so null survives the trip.
 */
package com.fenrozo.epx.scanning.internal;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Private callback interface through which ScanService reports to its clients */
public interface IScanServiceCallback extends IInterface {

  public abstract class Stub extends Binder implements IScanServiceCallback {
    private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanServiceCallback";
    /**
     * These codes must match between the Proxy in one process and onTransact in the other. A peer
     * that numbers them differently would run the wrong method on misread data.
     */
    static final int TRANSACTION_onScannersAvailable = 1;
    static final int TRANSACTION_onSettingsChanged = 2;
    static final int TRANSACTION_onScanStatus = 3;

    private static class Proxy implements IScanServiceCallback {
      private IBinder mRemote;

      Proxy(IBinder remote) {
         mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
         return mRemote;
      }

      public String getInterfaceDescriptor() {
         return DESCRIPTOR;
      }

      @Override
      public void onScannersAvailable(ParcelableObject scanners) throws RemoteException {
         Parcel _data = Parcel.obtain();
         Parcel _reply = Parcel.obtain();
         try {
            _data.writeInterfaceToken(DESCRIPTOR);
            writeObject(_data, scanners);
            mRemote.transact(TRANSACTION_onScannersAvailable, _data, _reply, 0);
            // Rethrows any exception the callee recorded in the reply; with writeNoException there
            // is none.
            _reply.readException();
         } finally {
            _reply.recycle();
            _data.recycle();
         }
      }

      @Override
      public void onSettingsChanged(long scannerId, ParcelableObject settings) throws RemoteException {
         Parcel _data = Parcel.obtain();
         Parcel _reply = Parcel.obtain();
         try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // scannerId is written before the presence marker, and onTransact reads the long
            // first. Swapping either side would read id bytes as the marker.
            _data.writeLong(scannerId);
            writeObject(_data, settings);
            mRemote.transact(TRANSACTION_onSettingsChanged, _data, _reply, 0);
            _reply.readException();
         } finally {
            _reply.recycle();
            _data.recycle();
         }
      }

      @Override
      public void onScanStatus(long scannerId, Intent statusIntent) throws RemoteException {
         Parcel _data = Parcel.obtain();
         Parcel _reply = Parcel.obtain();
         try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeLong(scannerId);
            if (statusIntent != null) {
              _data.writeInt(1);
              statusIntent.writeToParcel(_data, 0);
            }
            else {
              _data.writeInt(0);
            }
            mRemote.transact(TRANSACTION_onScanStatus, _data, _reply, 0);
            _reply.readException();
         } finally {
            _reply.recycle();
            _data.recycle();
         }
      }

      /** Writes the 1/0 presence marker, then the object if there is one */
      private static void writeObject(Parcel data, ParcelableObject object) {
         // For example, a null scanners argument writes only the int 0 and no object bytes, and
         // the receiving side then passes null.
         if (object != null) {
            data.writeInt(1);
            object.writeToParcel(data, 0);
         }
         else {
            data.writeInt(0);
         }
      }
    }

    public Stub() {
       attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. Otherwise the caller gets the local object, or a Proxy when the
     * object lives in another process.
     */
    public static IScanServiceCallback asInterface(IBinder obj) {
       if (obj == null) {
         return null;
      }
       IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IScanServiceCallback) {
         return (IScanServiceCallback) iin;
      }
       return new IScanServiceCallback.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
       return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
       switch (code) {
         case INTERFACE_TRANSACTION: {
            // Answers the system's descriptor query with this interface's name.
            reply.writeString(DESCRIPTOR);
            return true;
         }

         case TRANSACTION_onScannersAvailable: {
            data.enforceInterface(DESCRIPTOR);
            ParcelableObject _arg0 = (0 != data.readInt()) ? ParcelableObject.CREATOR.createFromParcel(data) : null;
            onScannersAvailable(_arg0);
            reply.writeNoException();
            return true;
         }

         case TRANSACTION_onSettingsChanged: {
            data.enforceInterface(DESCRIPTOR);
            // Reads the long first, matching the Proxy's write order, then the marker and the
            // object.
            long scannerId = data.readLong();
            ParcelableObject _arg1 = (0 != data.readInt()) ? ParcelableObject.CREATOR.createFromParcel(data) : null;
            onSettingsChanged(scannerId, _arg1);
            reply.writeNoException();
            return true;
         }

         case TRANSACTION_onScanStatus: {
            data.enforceInterface(DESCRIPTOR);
            long scannerId = data.readLong();
            // The status Intent is rebuilt only when the marker is nonzero; otherwise null reaches
            // onScanStatus.
            Intent _arg1 = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
            onScanStatus(scannerId, _arg1);
            reply.writeNoException();
            return true;
         }
       }
       return super.onTransact(code, data, reply, flags);
    }
  }

  public void onScannersAvailable(ParcelableObject scanners) throws RemoteException;

  public void onSettingsChanged(long scannerId, ParcelableObject settings) throws RemoteException;

  public void onScanStatus(long scannerId, Intent statusIntent) throws RemoteException;
}
