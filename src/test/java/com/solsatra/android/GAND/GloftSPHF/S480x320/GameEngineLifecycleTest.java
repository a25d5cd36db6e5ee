/*
 * Drives the real GloftSPHF activity through Robolectric and steps its GameEngine by hand: each
 * frame calls run once and draws the engine's view onto an off-screen 480x320 canvas. The engine,
 * its state and its counters are static. setUp therefore resets the state to loading, and tearDown
 * drops the touch layer so the next test's engine gets its own. Tests read GameEngine's and
 * GLLib's statics after each step, and they finish the activity before destroying it.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import app.lifecycle.Platform;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The engine as GloftSPHF runs it: built once, frames, pause and resume, a level, teardown. The
 * game loop queues itself again on every step, so the test takes the looper's part: each frame
 * is one step of the loop (GLLib.run) and one draw of the game's view.
 */
@RunWith(RobolectricTestRunner.class)
public class GameEngineLifecycleTest {

   private final Canvas screen = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));

   @Before
   public void noEngineYet() {
      // gameState is static and outlives a test, so each test starts from loading rather than from
      // whatever state the previous test left.
      GameEngine.gameState = GameEngine.STATE_LOADING;
      // As Start sets it: the activity takes its resolution (and data folder) from its name.
      Platform.checkResolution = true;
      // The device id is set on the application's resolver before any activity is built.
      Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
   }

   /** The touch layer keeps the first engine it is given; the next test's engine starts anew. */
   @After
   public void noTouchLayerLeft() throws Exception {
      java.lang.reflect.Field layer = MenuInputHandler.class.getDeclaredField("instance");
      layer.setAccessible(true);
      layer.set(null, null);
      GameEngine.touchLayer = null;
   }

   /** Created, started and resumed; the window is not shown, so the looper never runs the loop. */
   private static ActivityController<GloftSPHF> startGame() {
      return Robolectric.buildActivity(GloftSPHF.class).create().start().postCreate(null).resume();
   }

   private void frames(GameEngine engine, int count) {
      for (int i = 0; i < count; i++) {
         // Each run is one step of the loop. It advances GLLib.frameCounter unless the game is
         // paused, as the second test checks.
         engine.run();
         engine.getView().draw(screen);
      }
   }

   /** Runs frames until the engine is in the state, at most 300. */
   private void framesUntil(GameEngine engine, int state) {
      // Stops early once the state is reached. After 300 frames it gives up without failing, and
      // the caller's assertion reports it.
      for (int i = 0; i < 300 && GameEngine.gameState != state; i++) {
         frames(engine, 1);
      }
   }

   /** A key press and release, after the frame in which the touch layer clears the keys of a new screen. */
   private void press(GameEngine engine, int key) {
      // The two frames before the press let a new screen clear its keys. The two after each key
      // event let the engine see the press and then the release.
      frames(engine, 2);
      engine.keyPressed(key);
      frames(engine, 2);
      engine.keyReleased(key);
      frames(engine, 2);
   }

   @Test
   public void selectGoesFromTheTitleThroughTheMenuIntoALevelWhoseUnitsRun() {
      ActivityController<GloftSPHF> controller = startGame();
      GameEngine engine = GloftSPHF.gameMain;
      framesUntil(engine, GameEngine.STATE_TITLE);
      press(engine, 53);
      assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
      // Play, then the level list's first entry.
      press(engine, 53);
      assertEquals(GameEngine.STATE_LIST, GameEngine.gameState);
      press(engine, 53);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      assertNotNull(GameEngine.player);
      assertTrue(GameEngine.unitCount > 0);
      // The counter is read just before the 20 frames, so exactly 20 steps must pass while the
      // level runs.
      int frames = GLLib.frameCounter;
      frames(engine, 20);
      // The level keeps running frames with its units in it.
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      assertEquals(frames + 20, GLLib.frameCounter);
      // finish comes first, so the activity is already finishing when destroy runs.
      controller.get().finish();
      controller.pause().stop().destroy();
   }

   @Test
   public void theActivityDrivesOneEngineThroughFramesPauseResumeAndDestroy() {
      ActivityController<GloftSPHF> controller = startGame();
      GameEngine engine = GloftSPHF.gameMain;
      assertNotNull(engine);
      // Loading runs DelayedResultTask (two seconds) and then hands over to the title.
      framesUntil(engine, GameEngine.STATE_TITLE);
      assertEquals(GameEngine.STATE_TITLE, GameEngine.gameState);
      assertNotNull(GameEngine.display);

      controller.pause();
      int pausedAt = GLLib.frameCounter;
      // While the activity is paused, frames still run but the counter holds.
      frames(engine, 2);
      assertEquals(pausedAt, GLLib.frameCounter);

      controller.resume();
      frames(engine, 2);
      assertSame(engine, GloftSPHF.gameMain);
      // The resumed engine is the same object and counts on from where it stopped: two frames
      // later the counter is pausedAt + 2.
      assertEquals(pausedAt + 2, GLLib.frameCounter);

      controller.get().finish();
      controller.pause().stop().destroy();
      // Destroying the activity releases the static engine and puts the state back to loading.
      assertNull(GameEngine.instance);
      assertEquals(GameEngine.STATE_LOADING, GameEngine.gameState);
   }
}
