package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.solsatra.android.GAND.GloftSPHF.Start;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The game as a player uses it, each job started from Start, with the data in assets/480x320.
 * The game loop posts itself to the main looper for ever, as on a device, so the main looper runs
 * on its own thread (INSTRUMENTATION_TEST); Robolectric draws no view by itself, so each frame is
 * the screen drawn, as the device's display would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class GamePlayTest {

   private ActivityController<GloftSPHF> game;
   private Bitmap screen;

   /** Runs the action on the main thread, where the game runs, and waits for it. */
   private static void onMain(Runnable action) {
      FutureTask<Void> task = new FutureTask<>(action, null);
      new Handler(Looper.getMainLooper()).post(task);
      try {
         task.get(10, TimeUnit.SECONDS);
      } catch (ExecutionException failed) {
         throw new AssertionError(failed.getCause());
      } catch (Exception interrupted) {
         throw new AssertionError(interrupted);
      }
   }

   /** Start picks the size activity; it is created as Android would, from Start's intent. */
   private void startFromStart() {
      // Robolectric's media player plays a sound for the length it is told.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
      Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
      onMain(() -> {
         Start start = Robolectric.buildActivity(Start.class).setup().get();
         Intent intent = shadowOf(start).getNextStartedActivity();
         assertEquals(GloftSPHF.class.getName(), intent.getComponent().getClassName());
         game = Robolectric.buildActivity(GloftSPHF.class, intent).setup();
      });
   }

   private void destroy() {
      onMain(() -> game.pause().stop().destroy());
   }

   @After
   public void tearDown() {
      if (game != null && !game.get().isDestroyed()) {
         destroy();
      }
      // The engine lives in statics as in the process; the next test starts a new one.
      GloftSPHF.gameMain = null;
   }

   /** Frames at the game's pace: each one is the screen drawn. */
   private void frames(int count) {
      for (int i = 0; i < count; i++) {
         SystemClock.sleep(45);
         onMain(() -> {
            View root = game.get().getWindow().getDecorView();
            if (screen == null) {
               screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(screen));
         });
      }
   }

   private boolean waitFor(BooleanSupplier condition, int maxFrames) {
      for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
         frames(1);
      }
      return condition.getAsBoolean();
   }

   private void keyDown(int code) {
      onMain(() -> game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
   }

   private void keyUp(int code) {
      onMain(() -> game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
   }

   /** A key pressed and released; a screen clears the keys on its first frame, so it waits for that. */
   private void key(int code) {
      frames(2);
      keyDown(code);
      frames(2);
      keyUp(code);
      frames(2);
   }

   private void touch(int action, float x, float y) {
      long now = SystemClock.uptimeMillis();
      onMain(() -> game.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)));
   }

   private void tap(float x, float y) {
      frames(2);
      touch(MotionEvent.ACTION_DOWN, x, y);
      frames(2);
      touch(MotionEvent.ACTION_UP, x, y);
      frames(2);
   }

   /** From Start through the loading screen and the title to the main menu. */
   private void toMainMenu() {
      startFromStart();
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      key(KeyEvent.KEYCODE_5);
      assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
   }

   /** The main menu's entries: the levels unlocked, then the sound switch, then quit. */
   private static int levelEntries() {
      return Math.min(GameEngine.levelCount(), GameEngine.unlockedLevel + 1);
   }

   /** Up until the first entry is chosen (the choice stays from the last visit to the menu). */
   private void firstEntry() {
      for (int i = 0; i <= levelEntries() + 1; i++) {
         key(KeyEvent.KEYCODE_2);
      }
      assertEquals(0, GameEngine.menuChoice);
   }

   /** Touches a main-menu entry's button (layout 9's column: touch region i is entry i). */
   private void touchEntry(int entry) {
      tap(240, 110 + 50 * entry);
   }

   @Test
   public void startLoadsTheDataAndShowsLoadingThenTheMenuOnTheGameSurface() {
      startFromStart();
      frames(1);
      assertEquals(GameEngine.STATE_LOADING, GameEngine.gameState);
      int loading = screen.getPixel(240, 160);
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      key(KeyEvent.KEYCODE_5);
      assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
      // The texts, fonts (with their character maps), sprite banks and sine table came from the
      // packs, and the menu is drawn over the loading screen.
      assertEquals("Yes", GameEngine.getStringByIndex(6));
      assertTrue(GameEngine.fonts[3].getTextHeightOf() > 0);
      assertNotNull(GameEngine.sprites[17]);
      assertEquals(256, GLLib.sin(64));
      assertTrue(screen.getPixel(10, 10) != loading);
   }

   @Test
   public void menusAnswerKeysAndTouchesAndLeadIntoALevel() {
      startFromStart();
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      // A tap on the title is the select key (MenuInputHandler's full-screen button).
      tap(240, 160);
      assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
      firstEntry();
      key(KeyEvent.KEYCODE_8);
      assertEquals(1, GameEngine.menuChoice);
      key(KeyEvent.KEYCODE_DPAD_UP);
      assertEquals(0, GameEngine.menuChoice);
      // The first entry's button, touched, starts level 0.
      touchEntry(0);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      assertEquals(0, GameEngine.currentLevel);
   }

   @Test
   public void aLevelLoadsItsMapAndUnitsAndIsWonThroughItsScriptOrLost() {
      toMainMenu();
      firstEntry();
      key(KeyEvent.KEYCODE_5);
      // Level 0: the map, the player (kind 0), the guard (kind 1) and the script's trigger.
      assertEquals(2, GameEngine.tileMap[0][0]);
      assertTrue(GameEngine.player instanceof PlayerController);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      // The level's first frame clears the keys; a key goes down after it.
      frames(2);
      int x = GameEngine.player.posX;
      keyDown(KeyEvent.KEYCODE_4);
      frames(10);
      keyUp(KeyEvent.KEYCODE_4);
      assertTrue(GameEngine.player.posX != x);
      // The level's script shows its text box, then ends the level: won.
      assertTrue(waitFor(() -> GameEngine.globalDialog != null, 40));
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_RESULT, 400));
      assertEquals(1, GameEngine.unlockedLevel);
      key(KeyEvent.KEYCODE_5);
      // Level 1 starts the player in a hurting zone: lost.
      touchEntry(1);
      assertEquals(1, GameEngine.currentLevel);
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_RESULT, 100));
      assertEquals(1, GameEngine.unlockedLevel);
   }

   @Test
   public void pauseStopsTheGameAndResumeContinuesIt() {
      toMainMenu();
      touchEntry(0);
      onMain(() -> game.pause());
      assertTrue(GLLib.paused);
      int paused = GLLib.frameCounter;
      frames(5);
      assertEquals(paused, GLLib.frameCounter);
      onMain(() -> game.resume());
      frames(5);
      assertFalse(GLLib.paused);
      assertTrue(GLLib.frameCounter > paused);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
   }

   @Test
   public void progressIsThereAfterTheActivityIsDestroyedAndStartedAgain() {
      toMainMenu();
      touchEntry(0);
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_RESULT, 400));
      destroy();
      // A new process: nothing is left in memory.
      GloftSPHF.gameMain = null;
      GameEngine.unlockedLevel = 0;
      startFromStart();
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      assertEquals(1, GameEngine.unlockedLevel);
   }

   @Test
   public void soundPlaysAndFollowsTheSoundOption() {
      toMainMenu();
      onMain(() -> GameEngine.playSound(1));
      frames(2);
      assertTrue(TileMapManager.isPlaying(1));
      // The entry after the levels switches the sound off.
      touchEntry(levelEntries());
      assertTrue(GLLib.soundMuted);
      assertFalse(TileMapManager.isPlaying(1));
      onMain(() -> GameEngine.playSound(1));
      frames(2);
      assertFalse(TileMapManager.isPlaying(1));
   }

   @Test
   public void theMenusExitEndsTheActivityAndDestroyReleasesTheEngine() {
      toMainMenu();
      onMain(() -> GameEngine.playSound(1));
      frames(2);
      assertNotNull(TileMapManager.getPlayer(1));
      touchEntry(levelEntries() + 1);
      assertTrue(waitFor(() -> game.get().isFinishing(), 20));
      destroy();
      assertNull(GameEngine.instance);
      assertNull(GameEngine.player);
      assertNull(TileMapManager.getPlayer(1));
   }
}
