/*
 * Holds the identity of one scanner: a name, a numeric id and flag bits, all set at construction.
 * It also has public manufacturer, model, serial, product, vendor id and product id fields, which
 * callers assign directly and the getters read back. Being Serializable lets it travel as an
 * Intent extra, the way ScanStatusImpl reads it with getSerializableExtra.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.ScannerInfo;

import java.io.Serializable;

/** Basic implementation of the ScannerInfo interface */
public class ScannerInfoImpl implements ScannerInfo, Serializable {
   private static final long serialVersionUID = 1L;

   private long scannerId;
   private int flags;

   private String name;

   public String manufacturer;
   public String model;
   public String serial;
   public String product;
   public int idVendor;
   public int idProduct;

   /**
    * With this constructor the flags stay 0, so toString prints only the name.
    */
   public ScannerInfoImpl(String name, long scannerId) {
      this.name = name;
      this.scannerId = scannerId;
   }

   public ScannerInfoImpl(String name, long scannerId, int flags) {
      this.name = name;
      this.scannerId = scannerId;
      this.flags = flags;
   }

   @Override
   public int getFlags() {
      return flags;
   }

   @Override
   public long getId() {
      return scannerId;
   }

   @Override
   public String getManufacturerName() {
      return manufacturer;
   }

   @Override
   public String getModelNumber() {
      return model;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public int getProductId() {
      return idProduct;
   }

   @Override
   public String getProductName() {
      return product;
   }

   @Override
   public String getSerialNumber() {
      return serial;
   }

   @Override
   public int getVendorId() {
      return idVendor;
   }

   @Override
   public String toString() {
      String scanner = name;
      // Bit 1 is labelled CAMERA and bit 2 USB. For flags 3 the result is "name [CAMERA USB]",
      // because trim removes the trailing space before the closing bracket. For flags 4 alone,
      // which has no labelled bit, the result is "name []".
      if (flags != 0) {
         scanner += " [";
         if ((flags & 1) != 0) scanner += "CAMERA ";
         if ((flags & 2) != 0) scanner += "USB ";
         scanner = scanner.trim() + "]";
      }
      return scanner;
   }
}
