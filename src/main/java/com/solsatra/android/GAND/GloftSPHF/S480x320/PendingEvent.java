package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * Plain record of an event's id, label and type.
 */
public final class PendingEvent {
   public int id;
   public String label;
   public int type;

   @Override
   public final String toString() {
      // Returns label as is, which is null until assigned.
      return this.label;
   }
}
