/*
 * Platform lifecycle entry point: startApp sets up the sprite text renderer once per start, builds
 * one shared GameCore on first use, then resumes it, while pauseApp forwards pauses to it.
 * destroyApp clears the started flag, tears the GameCore subsystems down in a fixed order and
 * nulls the static reference, so the next startApp sets up the renderer again and builds a fresh
 * GameCore. The instance and gameCore fields are static, so every caller sees the same objects.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import app.graphics.SceneManager;
import app.lifecycle.Platform;
import com.solsatra.android.platform.DeviceIdProvider;
import java.io.InputStream;

public class GloftSPHF extends Platform
{
	public static GloftSPHF instance;
	public static GameCore gameCore;
	private boolean started;

	/**
	 * The klass argument is ignored; only the path is passed to DeviceIdProvider.
	 */
	public static final InputStream openResource(Class klass, String path)
	{
		return DeviceIdProvider.getResourceAsStream(path);
	}

	private void initEngine()
	{
		instance = this;

		SpriteRenderer.resetSpecialChar('|');
		SpriteRenderer.enableCharMode(true);
	}

	@Override
	public final void startApp()
	{
		if (!started) {
			started = true;
			initEngine();
		}
		if (gameCore == null) {
			gameCore = new GameCore(this, SceneManager.getInstance(this));
			gameCore.initialize();
		}
		gameCore.onResume();
	}

	@Override
	public final void pauseApp()
	{
		gameCore.onPause();
	}

	@Override
	public final void destroyApp(boolean paramBoolean)
	{
		started = false;
		if (gameCore != null) {
			GameCore.shutdown();
			GameCore.freeResource(2);
			GameCore.freeResource(1);
			GameCore.subsystem.destroy();
			GameCore.freeResource(12);
			GLLib.release();
			gameCore = null;
		}
	}
}
