/*
 * Runnable that repeatedly calls GLLib.stopGame, once per second, while GLLib.exitPending stays
 * set; openResource ignores its class argument and looks the name up through AssetLoader.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import java.io.InputStream;

final class FrameTask implements Runnable
{
  public static final InputStream openResource(Class clazz, String name)
  {
    return com.solsatra.android.wrapper.AssetLoader.getResourceAsStream(name);
  }

  @Override
  public final void run()
  {
    while (GLLib.exitPending)
    {
      GLLib.stopGame();
      try
      {
        Thread.sleep(1000L);
      }
      catch (Exception e)
      {
      }
    }
  }
}
