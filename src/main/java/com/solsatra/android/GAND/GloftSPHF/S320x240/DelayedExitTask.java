/*
 * Prepares and finishes the game's exit and pauses two seconds. It then reports result 2 when
 * exitToMenu is set and 10 otherwise.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

final class DelayedExitTask implements Runnable {
    private final Game owner;

    DelayedExitTask(Game gameInstance) {
        owner = gameInstance;
    }

    @Override
    public final void run() {
        owner.prepareExit();
        Game.finishExit();
        try {
            Thread.sleep(2000L);
        } catch (Exception _ex) {
        }

        if (Game.exitToMenu) {
            Game.setResult(2);
        } else {
            Game.setResult(10);
        }
    }
}
