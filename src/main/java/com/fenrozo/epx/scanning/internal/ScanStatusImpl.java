/*
 * Turns a scan-result Intent into a status object. The constructor copies the symbology name,
 * barcode, prefix, suffix, symbology and scanner-info extras, and maps the Intent action to a
 * numeric status. Getters return those copied values, except getImage, which reads the image extra
 * from the kept Intent on every call. Construction throws a RuntimeException for any action
 * outside the five it recognizes.
 */
package com.fenrozo.epx.scanning.internal;

import android.content.Intent;
import android.graphics.Bitmap;

import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.api.Symbology;

/** Basic implementation of the ScanStatus interface */
public class ScanStatusImpl implements ScanStatus {
   /** The entire intent that generated this status */
   private Intent intent;
   /** The scanner-name of the symbology */
   private String symbologyName;
   /** The barcode scan data */
   private String barcode;
   /** The barcode prefix string */
   private String prefix;
   /** The suffix string */
   private String suffix;
   /** The symbology info */
   private Symbology symbology;
   /** The scanner info */
   private ScannerInfo scannerInfo;
   /** The status */
   private int status;

   /**
    * String extras that are missing become null. The two serializable extras are cast directly, so
    * an extra of another type throws ClassCastException, while a missing extra yields null.
    */
   @SuppressWarnings("unchecked")
   public ScanStatusImpl(Intent intent) {
      this.intent = intent;
      String action = intent.getAction();
      symbologyName = intent.getStringExtra("com.fenrozo.epx.scanning.intent.extra.SYMBOLOGY_NAME");
      barcode = intent.getStringExtra("com.fenrozo.epx.scanning.intent.extra.BARCODE");
      prefix = intent.getStringExtra("com.fenrozo.epx.scanning.intent.extra.PREFIX");
      suffix = intent.getStringExtra("com.fenrozo.epx.scanning.intent.extra.SUFFIX");
      symbology = (Symbology)intent.getSerializableExtra("com.fenrozo.epx.scanning.intent.extra.SYMBOLOGY_OBJECT");
      scannerInfo = (ScannerInfo)intent.getSerializableExtra("com.fenrozo.epx.scanning.intent.extra.SCANNER_INFO");
      // Maps each action to a status: BARCODE_SCANNED is 1, SCAN_FAILED 2, SCAN_STOPPED 3,
      // PREVIEW_IMAGE 4 and IMAGE_SCANNED 5.
      if (Utilities.eq(action, "com.fenrozo.epx.scanning.intent.action.BARCODE_SCANNED")) {
         status = 1;
      }
      else if (Utilities.eq(action, "com.fenrozo.epx.scanning.intent.action.SCAN_FAILED")) {
         status = 2;
      }
      else if (Utilities.eq(action, "com.fenrozo.epx.scanning.intent.action.SCAN_STOPPED")) {
         status = 3;
      }
      else if (Utilities.eq(action, "com.fenrozo.epx.scanning.intent.action.PREVIEW_IMAGE")) {
         status = 4;
      }
      else if (Utilities.eq(action, "com.fenrozo.epx.scanning.intent.action.IMAGE_SCANNED")) {
         status = 5;
      }
      else {
         // Any other action ends construction with an exception, so no ScanStatusImpl object is
         // ever built for it.
         throw new RuntimeException("Unknown action " + action);
      }
   }

   @Override
   public String getBarcode() {
      return barcode;
   }

   @Override
   public Bitmap getImage() {
      // The image is not cached. It is fetched and cast on every call, and the result is null when
      // the Intent has no image extra.
      return (Bitmap)intent.getParcelableExtra("com.fenrozo.epx.scanning.intent.extra.IMAGE");
   }

   /**
    * Returns the same Intent object that was passed to the constructor, so any change made to it
    * also affects what getImage returns.
    */
   public Intent getIntent() {
      return intent;
   }

   @Override
   public String getPrefix() {
      return prefix;
   }

   @Override
   public ScannerInfo getScannerInfo() {
      return scannerInfo;
   }

   @Override
   public int getStatus() {
      return status;
   }

   @Override
   public String getSuffix() {
      return suffix;
   }

   @Override
   public Symbology getSymbology() {
      return symbology;
   }

   @Override
   public String getSymbologyName() {
      return symbologyName;
   }
}
