package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * Plain record of an event's id, json and type.
 */
public final class PendingEvent {
   public int id;
   public String json;
   public int type;

   @Override
   public final String toString() {
      // Returns json as is, which is null until assigned.
      return this.json;
   }
}
