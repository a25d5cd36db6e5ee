/*
 * Entry point that builds the game world lazily and forwards lifecycle callbacks to it. The first
 * onFrame resets the static hooks. Whenever no world exists, it shows an opaque blank scene,
 * sleeps a frame, then creates and initializes a GameWorld. Every onFrame then updates the world
 * and every onTick ticks it, and onDestroy tears the world down so the next frame rebuilds it.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import app.graphics.GameCanvas;
import app.graphics.SceneManager;
import app.lifecycle.Platform;
import java.io.InputStream;

public class GloftSPHF extends Platform {
    public static GloftSPHF instance;
    public static GameWorld gameWorld;
    private boolean initialized;

    public static final InputStream openResource(Class cls, String name) {
        return com.solsatra.android.startup.DeviceIdProvider.getResourceAsStream(name);
    }

    private void initStatics() {
        instance = this;
        TileMapRenderer.resetSkipChar();
        TileMapRenderer.enableSkipChar();
    }

    @Override
    public final void onFrame() {
        if (!initialized) {
            initialized = true;
            initStatics();
        }
        if (gameWorld == null) {
            // The blank scene is painted and a frame slept before construction, so the screen
            // shows something while GameWorld is built.
            GameCanvas blank = new BlankScreen();
            blank.setOpaque(true);
            SceneManager.getInstance(this).setScene(blank);
            blank.requestRepaint();
            blank.sleepFrame();
            gameWorld = new GameWorld(this, SceneManager.getInstance(this));
            gameWorld.init();
        }
        gameWorld.update();
    }

    @Override
    public final void onTick() {
        // Relies on onFrame having created gameWorld first; until then gameWorld is null.
        gameWorld.tick();
    }

    @Override
    public final void onDestroy(boolean finishing) {
        // gameWorld is static and is cleared here, so the next onFrame reruns initStatics and
        // rebuilds the world.
        initialized = false;
        if (gameWorld != null) {
            GameWorld.clearAll();
            GameWorld.stopChannel(2);
            GameWorld.stopChannel(1);
            GameWorld.soundManager.destroy();
            GameWorld.stopChannel(12);
            GLLib.cleanup();
            gameWorld = null;
        }
    }
}
