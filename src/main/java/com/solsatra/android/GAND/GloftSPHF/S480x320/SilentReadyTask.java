/*
 * As a Runnable, logs a ready banner through GLLib.onResourceLoaded, waits two seconds, records
 * the current time in engine.readyTime, and then posts result 12.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

final class SilentReadyTask implements Runnable {
   private final GameEngine engine;

   SilentReadyTask(GameEngine engine) {
      this.engine = engine;
   }

   @Override
   public final void run() {
      GLLib.onResourceLoaded("\n\n **************** IAP_SILENT_READY ****************\n\n");

      try {
         Thread.sleep(2000L);
      } catch (Exception e) {
         ;
      }

      this.engine.readyTime = System.currentTimeMillis();
      GameEngine.setResult(12);
   }
}
