/*
 * Base for the game's Robolectric tests: it launches GloftSPHF the way Start would and gives
 * helpers that drive it in real time from the test thread. The main looper runs on its own thread,
 * so every touch of the activity or the engine goes through onMain. frames waits about one game
 * tick, then draws the decor view into the shared screen bitmap, which tests read pixel by pixel.
 * key and tap wrap input in frames so a screen sees both the press and the release, and the to...
 * helpers chain into known states. tearDown destroys a live game and resets the static engine
 * fields, so one test's state does not reach the next.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.solsatra.android.GAND.GloftSPHF.PushNotification.PushNotificationReceiver;
import com.solsatra.android.GAND.GloftSPHF.ResolutionRouter;
import com.solsatra.android.GAND.GloftSPHF.Start;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A player's session with the game, started from Start, with the data in assets/480x320: what the
 * tests of the game's jobs share. The game loop posts itself to the main looper for ever, as on a
 * device, so the main looper runs on its own thread (INSTRUMENTATION_TEST); Robolectric draws no
 * view by itself, so each frame is the screen drawn, as the device's display would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class GameSession {

   /**
    * The activity under test; each startFromStart replaces it, and it is null until the first.
    */
   protected ActivityController<GloftSPHF> game;
   /**
    * Created on the first frame at the decor view's size and reused after that, so each frame
    * overwrites the same bitmap.
    */
   protected Bitmap screen;

   /** Runs the action on the main thread, where the game runs, and waits for it. */
   protected static void onMain(Runnable action) {
      // A FutureTask lets the test thread block until the action has run on the main thread and
      // get back any failure.
      FutureTask<Void> task = new FutureTask<>(action, null);
      new Handler(Looper.getMainLooper()).post(task);
      try {
         // Ten seconds bounds a stuck main thread; an assertion thrown inside the action arrives
         // as ExecutionException, and its cause is rethrown so the report shows the real failure.
         task.get(10, TimeUnit.SECONDS);
      } catch (ExecutionException failed) {
         throw new AssertionError(failed.getCause());
      } catch (Exception interrupted) {
         throw new AssertionError(interrupted);
      }
   }

   protected void startFromStart() {
      startFromStart(null);
   }

   /** Start (from the launcher, or from a tapped notification) picks the size activity; it is created as Android would, from Start's intent. */
   protected void startFromStart(Intent tap) {
      // Robolectric's media player plays a sound for the length it is told.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
      // A fixed ANDROID_ID, set before Start runs, gives the game a known device id.
      Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
      onMain(() -> {
         // setup runs create, start and resume; a null tap stands for a launch from the launcher.
         Start start = Robolectric.buildActivity(Start.class, tap).setup().get();
         Intent intent = shadowOf(start).getNextStartedActivity();
         // For this screen Start must choose GloftSPHF; any other size activity fails here.
         assertEquals(GloftSPHF.class.getName(), intent.getComponent().getClassName());
         game = Robolectric.buildActivity(GloftSPHF.class, intent).setup();
      });
   }

   protected void destroy() {
      onMain(() -> game.pause().stop().destroy());
   }

   @After
   public void tearDown() {
      // game is null when a test never started the game, and already destroyed when the test
      // destroyed it itself.
      if (game != null && !game.get().isDestroyed()) {
         destroy();
      }
      // The next test is a new install (Robolectric clears the saved record) in the same JVM.
      newProcess();
   }

   /** A new process: what the save record gives the game is no longer in memory, nor is an engine or its push data. */
   protected static void newProcess() {
      ResolutionRouter.setHandler480x320(null);
      GameEngine.pushData = null;
      PushNotificationReceiver.launchData = null;
      GameEngine.unlockedLevel = 0;
      GameEngine.cachedItemMode = 0;
      // The arrays are replaced by zeroed ones of 64 and 32 entries; LevelPlayTest derives the
      // save's mode offset from these lengths.
      GameEngine.coins = GameEngine.START_COINS;
      GameEngine.upgrades = new int[64];
      GameEngine.stock = new int[32];
   }

   /** Frames at the game's pace: each one is the screen drawn. */
   protected void frames(int count) {
      for (int i = 0; i < count; i++) {
         // 45 ms of real time lets the game loop, which reposts itself on the main looper, run at
         // about its own pace before the frame is drawn.
         SystemClock.sleep(45);
         onMain(() -> {
            View root = game.get().getWindow().getDecorView();
            if (screen == null) {
               // Sized once, at the first frame; the bitmap is not resized if the view's size
               // changes later.
               screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(screen));
         });
      }
   }

   protected boolean waitFor(BooleanSupplier condition, int maxFrames) {
      // The condition is checked before each frame, so one already true costs no frames; the last
      // check gives the result, for example 200 frames allow at least 9 s of sleeps.
      for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
         frames(1);
      }
      return condition.getAsBoolean();
   }

   protected void keyDown(int code) {
      // A keyDown with no keyUp keeps the key held across the frames that follow.
      onMain(() -> game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
   }

   protected void keyUp(int code) {
      onMain(() -> game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
   }

   /** A key pressed and released; a screen clears the keys on its first frame, so it waits for that. */
   protected void key(int code) {
      // Each key costs six frames: two before the press, so a screen that clears keys on its first
      // frame has already done so, two held, and two after the release.
      frames(2);
      keyDown(code);
      frames(2);
      keyUp(code);
      frames(2);
   }

   protected void touch(int action, float x, float y) {
      // One single-pointer event whose down time and event time are the same moment.
      long now = SystemClock.uptimeMillis();
      onMain(() -> game.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)));
   }

   protected void tap(float x, float y) {
      frames(2);
      touch(MotionEvent.ACTION_DOWN, x, y);
      frames(2);
      touch(MotionEvent.ACTION_UP, x, y);
      frames(2);
   }

   /** From Start through the loading screen and the title to the main menu. */
   protected void toMainMenu() {
      startFromStart();
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      key(KeyEvent.KEYCODE_5);
      // The select from the title must land on the menu within key's six frames.
      assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
   }

   /** From the main menu (up to Play, select) into the level list, its first entry chosen. */
   protected void firstEntry() {
      for (int i = 0; i < 3; i++) {
         // Three presses of up take the highlight to Play.
         key(KeyEvent.KEYCODE_DPAD_UP);
      }
      key(KeyEvent.KEYCODE_5);
      assertEquals(GameEngine.STATE_LIST, GameEngine.gameState);
      // Left steps back until the highlight is 0, whatever entry the list opened on.
      while (GameEngine.levelHighlight > 0) {
         key(KeyEvent.KEYCODE_DPAD_LEFT);
      }
      assertEquals(0, GameEngine.levelHighlight);
   }

   /** From Start into level 0 (the level list's first entry), past the level's first frames, which clear the keys. */
   protected void toLevel() {
      toMainMenu();
      firstEntry();
      key(KeyEvent.KEYCODE_5);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      frames(2);
   }

   /** The level's first unit of the kind; null when there is none. */
   protected static Unit unitOfKind(int kind) {
      // Only the first unitCount entries of units are live, so the scan stops there.
      for (int i = 0; i < GameEngine.unitCount; i++) {
         if (GameEngine.units[i].kind == kind) {
            return GameEngine.units[i];
         }
      }
      return null;
   }

   /** Taps the point of a layout element (where the screen draws it and the touch layer places it). */
   protected void tapElement(int layout, int element, int dx, int dy) {
      // Entries 2 and 3 of the element give the point tapped, shifted by dx and dy.
      short[] e = GameEngine.layouts[layout][element];
      tap(e[2] + dx, e[3] + dy);
   }

   /** Touches entry i of the level list where it shows (moved by the list's scroll). */
   protected void touchEntry(int entry) {
      // Entries start at element 37 of layout 34; listScroll moves the tap with the list, so at
      // scroll -134, entry 1 is tapped 134 pixels left of its element's x.
      tapElement(34, 37 + entry, GameEngine.listScroll, 0);
   }

}
