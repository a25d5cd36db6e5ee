/*
 * As a Runnable, loads game data, waits two seconds, then posts result 2 if GameEngine.purchasing
 * is set and 10 otherwise.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

final class DelayedResultTask implements Runnable {
   private final GameEngine engine;

   DelayedResultTask(GameEngine engine) {
      this.engine = engine;
   }

   @Override
   public final void run() {
      this.engine.loadData();
      GameEngine.initData();

      // An interrupted sleep is ignored, and the result is still posted.
      try {
         Thread.sleep(2000L);
      } catch (Exception e) {
         ;
      }

      if(GameEngine.purchasing) {
         GameEngine.setResult(2);
      } else {
         GameEngine.setResult(10);
      }

   }
}
