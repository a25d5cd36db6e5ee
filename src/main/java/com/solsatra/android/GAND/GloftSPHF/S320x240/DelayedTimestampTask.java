/*
 * Waits two seconds, stores the current time in the game's lastTimestamp, then reports result 12.
 * An interrupted sleep still goes on to both steps.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

final class DelayedTimestampTask implements Runnable {
    private final Game owner;

    DelayedTimestampTask(Game gameInstance) {
        owner = gameInstance;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(2000L);
        } catch (Exception _ex) {
        }

        owner.lastTimestamp = System.currentTimeMillis();
        Game.setResult(12);
    }
}
