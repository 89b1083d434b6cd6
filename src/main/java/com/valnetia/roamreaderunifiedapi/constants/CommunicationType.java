/*
 * Names a reader's link type, with a lenient parser that turns null or unmatched text into
 * UNKNOWN.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CommunicationType {
   Bluetooth,
   AudioJack,
   UNKNOWN;

   public static CommunicationType getEnum(String value) {
      try {
         // valueOf is case-sensitive and throws for null or any unmatched name, so "bluetooth"
         // also falls through to UNKNOWN.
         return CommunicationType.valueOf(value);
      } catch (Exception e) {
         return CommunicationType.UNKNOWN;
      }
   }
}
