/*
 * Waits two seconds, stores the current wall-clock time in engine.timestamp, then reports result
 * 12 through GameWorld.setResult.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

final class TimestampTask implements Runnable {
    private final GameWorld engine;

    TimestampTask(GameWorld engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
        }
        engine.timestamp = System.currentTimeMillis();
        GameWorld.setResult(12);
    }
}
