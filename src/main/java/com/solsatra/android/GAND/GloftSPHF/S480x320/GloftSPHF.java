package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.graphics.SceneManager;
import app.lifecycle.Platform;
import com.solsatra.android.startup.DeviceIdProvider;
import java.io.InputStream;

/**
 * Platform entry point. The engine and this activity are kept in static fields, so one engine
 * outlives pause and resume cycles.
 */
public class GloftSPHF extends Platform {
   public static GameEngine gameMain;
   public static GloftSPHF instance;
   private boolean initialized;

   public static final InputStream openResource(Class owner, String path) {
    return DeviceIdProvider.getResourceAsStream(path);
   }

   private void initGame() {
      instance = this;
      BitmapFont.setSkipChar('|');
      BitmapFont.enableSkip(true);
   }

   @Override
   public final void startApp() {
      // initGame runs once, and again only after destroyApp clears the flag.
      if(!initialized) {
         initialized = true;
         this.initGame();
      }

      // The engine is built and initialized on the first resume only; later resumes reuse it.
      if(gameMain == null) {
         gameMain = new GameEngine(this, SceneManager.getInstance(this));
         gameMain.initialize();
      }

      gameMain.resumeGame();
   }

   @Override
   public final void pauseApp() {
      // Expects startApp to have created gameMain first.
      gameMain.pauseGame();
   }

   @Override
   public final void destroyApp(boolean unconditional) {
      initialized = false;
      // Teardown runs only when an engine was created.
      if(gameMain != null) {
         GameEngine.shutdown();
         // Every sound the game loaded is released, then the garbage collected once.
         for (int i = 0; i < TileMapManager.soundSlotCount; i++) {
            GameEngine.changeState(i);
         }
         GLLib.collectGarbage();
         GameEngine.display.destroy();
         GLLib.resetState();
         // The next start in this process builds a new engine.
         gameMain = null;
      }

   }
}
