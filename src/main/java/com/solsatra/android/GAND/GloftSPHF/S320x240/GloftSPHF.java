/*
 * Ties the platform lifecycle to a single Game held in static fields. The first onStart runs
 * one-time setup, shows a full-screen XmlPullReader canvas for one frame, then creates and
 * launches the Game. Every onStart resumes the game and onStop pauses it. onQuit releases the
 * game's resources and clears both gameView and the setup flag, so the next onStart rebuilds
 * everything.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import java.io.InputStream;

import app.lifecycle.Platform;
import app.graphics.GameCanvas;
import app.graphics.SceneManager;
import com.solsatra.android.resources.ResourceLoader;

public class GloftSPHF extends Platform {

    /**
     * The class argument is unused; resources are found by path through ResourceLoader.
     */
    static public final InputStream getResource(Class resourceLocator, String resourcePath) {
        return ResourceLoader.getResourceAsStream(resourcePath);
    }
    private boolean initialized = false;
    public static GloftSPHF instance = null;
    public static Game gameView = null;

    private void initGame() {
        instance = this;
        // The skip-char state of SpriteSheetRenderer is reset before it is enabled, so each setup
        // starts from the same state.
        SpriteSheetRenderer.resetSkipChar();
        SpriteSheetRenderer.enableSkipChar();
    }

    @Override
    public final void onStart() {
        if (!initialized) {
            initialized = true;
            initGame();
        }

        if (GloftSPHF.gameView == null) {
            GameCanvas canvas = new XmlPullReader();
            canvas.setFullScreen(true);
            SceneManager.getInstance(this).setScene(canvas);
            canvas.requestRepaint();
            canvas.sleepFrame();
            // Create the game's main object and launch it.
            GloftSPHF.gameView = new Game(this, SceneManager.getInstance(this));
            GloftSPHF.gameView.launch();
        }
        GloftSPHF.gameView.resumeGame();
    }

    @Override
    public final void onStop() {
        // gameView is used without a null check, so onStart must have run first.
        GloftSPHF.gameView.pauseGame();
    }

    @Override
    public final void onQuit(boolean saveStates) {
        initialized = false;
        // gameView is cleared here, so a later onStart builds a new Game.
        if (GloftSPHF.gameView != null) {
            // Release game resources.
            Game.releaseAll();
            Game.unloadResource(2);
            Game.unloadResource(1);
            Game.soundManager.destroy();
            Game.unloadResource(12);
            GLLib.cleanup();
            GloftSPHF.gameView = null;
        }
    }
}
