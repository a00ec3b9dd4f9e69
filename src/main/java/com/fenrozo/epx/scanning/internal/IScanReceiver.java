/*
 * Binder glue for the single call onScanStatus. Stub.asInterface gives callers either the local
 * object or a Proxy that marshals the call, and Stub.onTransact unmarshals it on the receiving
 * side and calls the implementation. The call goes with flags 0, so it is synchronous: the sender
 * waits for the reply parcel and gets back any exception recorded in it.
 */
package com.fenrozo.epx.scanning.internal;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Private interface through which ScanService hands scan results to a registered receiver */
public interface IScanReceiver extends IInterface {

  public abstract class Stub extends Binder implements IScanReceiver {
    private static final String DESCRIPTOR = "com.fenrozo.epx.scanning.internal.IScanReceiver";
    static final int TRANSACTION_onScanStatus = 1;

    private static class Proxy implements IScanReceiver {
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
      public void onScanStatus(Intent statusIntent) throws RemoteException {
         Parcel _data = Parcel.obtain();
         Parcel _reply = Parcel.obtain();
         try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // A null Intent travels as a lone 0 marker, so onTransact rebuilds it as null. The
            // marker must come before the Intent on both sides.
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
    }

    public Stub() {
       attachInterface(this, DESCRIPTOR);
    }

    public static IScanReceiver asInterface(IBinder obj) {
       if (obj == null) {
         return null;
      }
       IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A binder in the same process yields the object itself, so the call skips marshalling.
      if (iin != null && iin instanceof IScanReceiver) {
         return (IScanReceiver) iin;
      }
       return new IScanReceiver.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
       return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
       switch (code) {
         case INTERFACE_TRANSACTION: {
            reply.writeString(DESCRIPTOR);
            return true;
         }

         case TRANSACTION_onScanStatus: {
            // Rejects a parcel whose leading token differs from DESCRIPTOR, the token the Proxy
            // writes first.
            data.enforceInterface(DESCRIPTOR);
            Intent _arg0 = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
            onScanStatus(_arg0);
            reply.writeNoException();
            return true;
         }
       }
       return super.onTransact(code, data, reply, flags);
    }
  }

  public void onScanStatus(Intent statusIntent) throws RemoteException;
}
