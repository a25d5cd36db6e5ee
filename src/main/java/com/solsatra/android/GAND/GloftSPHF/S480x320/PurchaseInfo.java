/*
 * Holds eight package-visible string fields that start empty rather than null; the constructor
 * delegates to a private one that assigns nothing more.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

final class PurchaseInfo {
   String type = "";
   String productId = "";
   String title = "";
   String price = "";
   String currency = "";
   String description = "";
   String iconUrl = "";
   String extra = "";

   PurchaseInfo(GameEngine engine) {
      this(engine, (byte)0);
   }

   private PurchaseInfo(GameEngine engine, byte variant) {
   }
}
