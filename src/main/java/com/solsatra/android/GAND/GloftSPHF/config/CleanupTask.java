/*
 * Shuts the engine down: it stops the engine, releases shared resources, waits two seconds, then
 * reports result 2 if GameWorld.failed is set and 10 otherwise.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

final class CleanupTask implements Runnable {
    private final GameWorld engine;

    CleanupTask(GameWorld engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        engine.stop();
        GameWorld.releaseAll();
        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
        }
        if (GameWorld.failed) {
            GameWorld.setResult(2);
        } else {
            GameWorld.setResult(10);
        }
    }
}
