package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.api.SettingInfo;

/** Tracks a persistable (remotable) setting, its current value and other things */
public class SettingAndValue implements SettingInfo {
   /** The group */
   public final SettingGroup group;
   /** The setting */
   public final Setting setting;
   /** Flags */
   protected int flags;
   /** The value */
   protected Object value;
   /** The system time the value or flags were most recently modified */
   public long lastUpdate;
   /** The system time the value or flags were most recently changed */
   public long lastChange;

   public SettingAndValue(SettingParcel setting) {
      this.group = Utilities.getSettingGroup(setting.groupId);
      if (this.group == null) {
         throw new RuntimeException(String.format("Could not find SettingGoup for ID 0x%XL", setting.groupId));
      }
      this.setting = Utilities.getSetting(setting.settingId);
      if (this.setting == null) {
         throw new RuntimeException(String.format("Could not find Setting for ID 0x%XL", setting.settingId));
      }
      this.value = setting.getValue();
      this.flags = setting.flags;
   }

   /** Creating a new setting holder for another setting holder */
   public SettingAndValue(SettingAndValue other) {
      this(other.group, other.setting, other.value, other.flags);
   }

   /** Creating a new setting holder for a group and setting and default value */
   public SettingAndValue(SettingGroup group, Setting setting, Object value, int flags) {
      if (group == null) {
         throw new RuntimeException("SettingGoup must not be null");
      }
      if (setting == null) {
         throw new RuntimeException("Setting must not be null");
      }

      // If the group was remotely created then replace it with the cannonical one
      SettingGroup tmpGroup = Utilities.getSettingGroup(group.getId());
      group = (tmpGroup != null ? tmpGroup : group);
      // Ditto for setting
      Setting tmpSetting = Utilities.getSetting(setting.getId());
      setting = (tmpSetting != null ? tmpSetting : setting);

      this.group = group;
      this.setting = setting;
      this.flags = flags;
      this.value = value;
      this.lastUpdate = this.lastChange = System.currentTimeMillis();
   }

   /** Adds the given flags to the existing flags */
   public void addFlags(int newFlags) {
      setFlags(this.flags | newFlags);
   }

   @Override
   public boolean equals(Object obj) {
      try {
         SettingAndValue other = (SettingAndValue)obj;
         return (this.flags == other.flags && Utilities.eq(this.value, other.value));
      }
      catch(Exception e) {
         return false;
      }
   }

   @Override
   public int getFlags() {
      return this.flags;
   }

   @Override
   public Setting getSetting() {
      return this.setting;
   }

   @Override
   public SettingGroup getSettingGroup() {
      return this.group;
   }

   public SettingInfo getSettingInfo() {
      return this;
   }

   @Override
   public Object getValue() {
      return this.value;
   }

   /** Return true if all the given flags are set */
   public boolean hasAllFlags(int flags) {
      return ((this.flags & flags) == flags);
   }

   /** Return true if any of the given flags are set */
   public boolean hasAnyFlag(int flags) {
      return (this.flags & flags) != 0;
   }

   @Override
   public boolean hasFlag(int flag) {
      return ((this.flags & flag) == flag);
   }

   /** Returns true if this setting value has been deleted */
   public boolean isDeleted() {
      return this.flags == 0 && this.value == null;
   }

   /** Removed any of the given flags */
   public void removeFlags(int flags) {
      setFlags(this.flags & ~flags);
   }

   /** Sets the setting flags */
   public void setFlags(int flags) {
      final long now = this.lastUpdate = System.currentTimeMillis();
      if (this.flags != flags) {
         this.lastChange = now;
         this.flags = flags;
      }
   }

   /** Sets the setting value */
   public void setValue(Object value) {
      final long now = this.lastUpdate = System.currentTimeMillis();
      if (!Utilities.eq(this.value, value)) {
         this.lastChange = now;
         this.value = value;
      }
   }

   @Override
   public String toString() {
      String extra = "";
      if (hasAllFlags(1)) extra += " SUPPORTED";
      if (hasAllFlags(2)) extra += " PERSISTENT";
      if (hasAllFlags(4)) extra += " READONLY";
      if (hasAllFlags(8)) extra += " HIDDEN";
      extra = extra.trim();
      return String.format("{ %s, %s, flags 0x%X [%s], value %s }", group, setting, flags, extra, value);
   }
}
