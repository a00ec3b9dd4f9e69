/*
 * Wraps one arbitrary value so it can cross Binder through a Parcel and also go through Java
 * serialization. For Parcel transport the value is written with writeValue and read back with
 * readValue. For Java serialization the same Parcel bytes are stored as a byte array through
 * marshall and unmarshall. setObject refuses to put one wrapper inside another.
 */
package com.fenrozo.epx.scanning.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A wrapper for an object that is "marshall-able" */
public class ParcelableObject implements Parcelable, Serializable {
   private static final long serialVersionUID = 1L;
   /**
    * Rebuilds a wrapper by reading one value from the parcel's current position. Callers in
    * IScanService read the presence marker before calling this.
    */
   public static final Creator<ParcelableObject> CREATOR = new Creator<ParcelableObject>() {
      @Override
      public ParcelableObject createFromParcel(Parcel source) {
         ParcelableObject pk = new ParcelableObject();
         pk.readFromParcel(source);
         return pk;
      }

      @Override
      public ParcelableObject[] newArray(int size) {
         return new ParcelableObject[size];
      }
   };

   /** Marshall any object to a byte array via the Parcel API */
   public static byte[] marshall(Object obj) {
      Parcel parcel = Parcel.obtain();
      parcel.writeValue(obj);
      byte[] bytes = parcel.marshall();
      parcel.recycle();
      return bytes;
  }

   /** Unmarshall an object from a byte array via the Parcel API */
   public static Object unmarshall(byte[] bytes) {
      Parcel parcel = Parcel.obtain();
      parcel.unmarshall(bytes, 0, bytes.length);
      // unmarshall leaves the read position at the end of the data, so it is rewound to 0 before
      // readValue; without this step readValue would start past the data.
      parcel.setDataPosition(0);
      Object obj = parcel.readValue(null);
      parcel.recycle();
      return obj;
  }

   private Object object;

   /** Create an empty ParcelableObject */
   public ParcelableObject() {
      this.object = null;
   }

   /** Create a ParcelableObject wrapping an object */
   public ParcelableObject(Object object) {
      setObject(object);
   }

   /**
    * Restores the wrapped value from the byte array that writeObject stored.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      this.object = ParcelableObject.unmarshall((byte[])in.readObject());
   }

   /**
    * Stores the value as Parcel bytes rather than serializing it directly, so the value only has
    * to be writable by Parcel.writeValue.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      out.writeObject(ParcelableObject.marshall(object));
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public Object getObject() {
      return object;
   }

   public void readFromParcel(Parcel source) {
      object = source.readValue(null);
   }

   public void setObject(Object object) {
      // Only setObject performs this nesting check. The no-argument constructor and readFromParcel
      // assign the field directly.
      if (object instanceof ParcelableObject) {
         throw new RuntimeException("Coding error: You can't put a ParcelableObject inside a ParcelableObject");
      }
      this.object = object;
   }

   @Override
   public String toString() {
      // A null value is printed as the text null.
      return String.format("%s", this.object);
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeValue(object);
   }
}
