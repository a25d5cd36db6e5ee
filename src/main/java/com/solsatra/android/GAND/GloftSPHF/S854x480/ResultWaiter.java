/*
 * Background job that runs GameCore's pending request, finishes it, waits about two seconds, then
 * posts result 2 if requestSucceeded is set, otherwise result 10.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

final class ResultWaiter
implements Runnable
{
	private final GameCore game;

	ResultWaiter(GameCore paramGameCore)
	{
		this.game = paramGameCore;
	}

	public final void run()
	{
		this.game.performRequest();

		GameCore.finishRequest();

		try {
			Thread.sleep(2000L);
		} catch (Exception localException) {}
		if (GameCore.requestSucceeded) {
			GameCore.setResult(2);
		} else {
			GameCore.setResult(10);
		}
	}
}
