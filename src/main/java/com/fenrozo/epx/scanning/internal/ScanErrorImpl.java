/*
 * Represents a scan error as a status record that carries a module id, a scanner name, an error
 * code and a message, all passed on to the parent StatusImpl.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.ScanError;

/** Basic implementation of ScanError */
public class ScanErrorImpl extends StatusImpl implements ScanError {
   private static final long serialVersionUID = 1L;

   /**
    * When no message is given, the error code is used as the message too.
    */
   public ScanErrorImpl(long moduleId, String scannerName, String errorCode) {
      this(moduleId, scannerName, errorCode, errorCode);
   }

   public ScanErrorImpl(long moduleId, String scannerName, String errorCode, String errorMessage) {
      super(moduleId, scannerName, errorCode, errorMessage);
   }
}
