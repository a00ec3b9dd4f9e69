/*
 * Describes a registered receiver of scan results as a setting of BOOLEAN type, named by its
 * package and class string, with an int receiver type and receiver flag bits.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.ScanReceiver;

/** Basic implementation of the ScanReceiver interface */
public class ScanReceiverImpl extends SettingImpl implements ScanReceiver {
   private static final long serialVersionUID = 1L;
   protected int receiverType;
   protected int receiverFlags;

   public ScanReceiverImpl(long moduleId, String packageClass, int receiverType, int receiverFlags) {
      super(moduleId, packageClass, packageClass, com.fenrozo.epx.scanning.api.Constants.Types.BOOLEAN);
      this.receiverType = receiverType;
      this.receiverFlags = receiverFlags;
   }

   @Override
   public int getReceiverFlags() {
      return receiverFlags;
   }

   @Override
   public int getReceiverType() {
      return receiverType;
   }

   @Override
   public String toString() {
      // Labels type 1, 2 or 3 and flag bit 1. For example, type 2 with flags 1 gives "name
      // [ACTIVITY KEYBOARD_WEDGE]", while an unlabelled type with no flags gives "name []".
      String extra = "";
      if (receiverType == 1) extra += " BROADCAST_RECEIVER";
      if (receiverType == 2) extra += " ACTIVITY";
      if (receiverType == 3) extra += " CALLBACK";
      if ((receiverFlags & 1) != 0) extra += " KEYBOARD_WEDGE";
      extra = extra.trim();
      return String.format("%s [%s]", getName(), extra);
   }
}
