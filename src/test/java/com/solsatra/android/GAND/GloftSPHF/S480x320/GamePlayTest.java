/*
 * Plays the game through GameSession's helpers, which start the activity from Start, step frames,
 * send keys and taps, and wait for conditions. After each step the tests read GameEngine, GLLib
 * and TileMapManager statics to check the result. They follow the route a player takes: loading,
 * the title, the menu, the level list and a level, then pause, saved progress, sound and quitting.
 * A level's outcome leads to the result screen, which returns to the level list. The unlockedLevel
 * progress survives the activity being destroyed and the process being started anew.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;

/** The game as a player uses it, each job started from Start (GameSession). */
public class GamePlayTest extends GameSession {

   @Test
   public void startLoadsTheDataAndShowsLoadingThenTheMenuOnTheGameSurface() {
      startFromStart();
      frames(1);
      assertEquals(GameEngine.STATE_LOADING, GameEngine.gameState);
      // The loading screen's centre pixel is taken after one frame, while the state is still
      // loading, to compare with the menu later.
      int loading = screen.getPixel(240, 160);
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      key(KeyEvent.KEYCODE_5);
      assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
      // The texts, fonts (with their character maps), sprite banks and sine table came from the
      // packs, and the menu is drawn over the loading screen.
      assertEquals("Yes", GameEngine.getStringByIndex(6));
      assertTrue(GameEngine.fonts[3].getTextHeightOf() > 0);
      assertNotNull(GameEngine.sprites[17]);
      // The sine table's entry at 64 is 256, which shows the table was read.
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
      for (int i = 0; i < 3; i++) {
         key(KeyEvent.KEYCODE_2);
      }
      key(KeyEvent.KEYCODE_8);
      // Whatever the three presses of 2 leave, one press of 8 brings the choice to 1, and up
      // brings it back to 0.
      assertEquals(1, GameEngine.menuChoice);
      key(KeyEvent.KEYCODE_DPAD_UP);
      assertEquals(0, GameEngine.menuChoice);
      // Play, touched, opens the level list; its first entry, touched, starts level 0.
      tapElement(9, 5, 0, 0);
      assertEquals(GameEngine.STATE_LIST, GameEngine.gameState);
      touchEntry(0);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      assertEquals(0, GameEngine.currentLevel);
   }

   @Test
   public void aLevelLoadsItsMapAndUnitsAndIsWonThroughItsScriptOrLost() {
      toLevel();
      // Level 0: the map, the player (kind 0), the guard (kind 1) and the script's trigger.
      assertEquals(2, GameEngine.tileMap[0][0]);
      assertTrue(GameEngine.player instanceof PlayerController);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      // The level's first frame clears the keys; a key goes down after it.
      frames(2);
      // posX is read after the key-clearing frames, so only the held key's movement is measured.
      int x = GameEngine.player.posX;
      keyDown(KeyEvent.KEYCODE_4);
      frames(10);
      keyUp(KeyEvent.KEYCODE_4);
      assertTrue(GameEngine.player.posX != x);
      // The level's script shows its text box, then ends the level: won.
      assertTrue(waitFor(() -> GameEngine.globalDialog != null, 40));
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_RESULT, 400));
      // Winning level 0 raises unlockedLevel to 1.
      assertEquals(1, GameEngine.unlockedLevel);
      key(KeyEvent.KEYCODE_5);
      // Back in the level list, where the second entry (level 1) is now unlocked; level 1 starts
      // the player in a hurting zone, which costs health while the player stands in it.
      assertEquals(GameEngine.STATE_LIST, GameEngine.gameState);
      touchEntry(1);
      assertEquals(1, GameEngine.currentLevel);
      PlayerController player = GameEngine.player;
      // attrs[4] is the health the zone lowers; it falls below attrs[3] once the zone has hurt the
      // player.
      assertTrue(waitFor(() -> player.attrs[4] < player.attrs[3], 10));
      // The hit's flash lets the level show through.
      assertTrue(screen.getPixel(240, 160) != 0xFFFFFFFF);
      // Out of the zone (right, once the hit's stagger is over, to x 300) it keeps its health and
      // plays on.
      keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
      // posX is fixed-point, and shifting out 8 bits gives the pixel, here 300.
      assertTrue(waitFor(() -> player.posX >> 8 >= 300, 60));
      keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
      int health = player.attrs[4];
      frames(40);
      // After 40 frames outside the zone, health still equals the value taken on leaving it.
      assertEquals(health, player.attrs[4]);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      // Back in it, the player loses health until the level is lost.
      keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
      frames(10);
      keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_RESULT, 150));
      // Losing leaves unlockedLevel at 1; only the win raised it.
      assertEquals(1, GameEngine.unlockedLevel);
   }

   @Test
   public void pauseStopsTheGameAndResumeContinuesIt() {
      toLevel();
      onMain(() -> game.pause());
      // Pause sets GLLib.paused, and the five frames after it leave the counter unchanged.
      assertTrue(GLLib.paused);
      int paused = GLLib.frameCounter;
      frames(5);
      assertEquals(paused, GLLib.frameCounter);
      onMain(() -> game.resume());
      frames(5);
      assertFalse(GLLib.paused);
      // After resume, the counter moves on from where it stopped and the level is still running.
      assertTrue(GLLib.frameCounter > paused);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
   }

   @Test
   public void progressIsThereAfterTheActivityIsDestroyedAndStartedAgain() {
      toLevel();
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_RESULT, 400));
      destroy();
      // Between the two runs the activity is destroyed and newProcess is called, so the unlocked
      // level seen at the new title comes back from the saved progress.
      newProcess();
      startFromStart();
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      assertEquals(1, GameEngine.unlockedLevel);
   }

   @Test
   public void soundPlaysAndFollowsTheSoundOption() {
      toMainMenu();
      onMain(() -> GameEngine.playSound(1));
      frames(2);
      // Sound 1 is playing two frames after playSound.
      assertTrue(TileMapManager.isPlaying(1));
      // The Sound button switches the sound off.
      tapElement(9, 7, 0, 0);
      assertTrue(GLLib.soundMuted);
      assertFalse(TileMapManager.isPlaying(1));
      onMain(() -> GameEngine.playSound(1));
      frames(2);
      // While muted, a new playSound call leaves sound 1 silent.
      assertFalse(TileMapManager.isPlaying(1));
   }

   @Test
   public void theMenusExitEndsTheActivityAndDestroyReleasesTheEngine() {
      toMainMenu();
      onMain(() -> GameEngine.playSound(1));
      frames(2);
      // Sound 1 has a player before quitting, so the check after destroy shows that destroy
      // released it.
      assertNotNull(TileMapManager.getPlayer(1));
      // Quit asks first (layout 12's box: L12/7 no, L12/5 yes); no keeps the menu.
      tapElement(9, 11, 0, 0);
      assertTrue(GameEngine.confirmShown);
      tapElement(12, 7, 0, 0);
      assertFalse(GameEngine.confirmShown);
      // Answering no leaves the activity running.
      assertFalse(game.get().isFinishing());
      tapElement(9, 11, 0, 0);
      tapElement(12, 5, 0, 0);
      assertTrue(waitFor(() -> game.get().isFinishing(), 20));
      destroy();
      // Destroy leaves no engine, no player and no sound player behind.
      assertNull(GameEngine.instance);
      assertNull(GameEngine.player);
      assertNull(TileMapManager.getPlayer(1));
   }
}
