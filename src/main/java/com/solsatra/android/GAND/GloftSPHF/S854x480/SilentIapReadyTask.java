/*
 * Background job that logs a marker, waits about two seconds, stores the current time in
 * milliseconds as the game's readyTime, then posts result 12.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

final class SilentIapReadyTask
implements Runnable
{
	private final GameCore game;

	SilentIapReadyTask(GameCore paramGameCore)
	{
		this.game = paramGameCore;
	}

	public final void run()
	{
		GLLib.log("\n\n **************** IAP_SILENT_READY ****************\n\n");
		try {
			Thread.sleep(2000L);
		} catch (Exception localException) {}
		game.readyTime = System.currentTimeMillis();
		GameCore.setResult(12);
	}
}
