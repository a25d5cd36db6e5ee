/*
 * Tests play inside level 0, reached through GameSession's toLevel: movement for each key, the way
 * shots fly, the guard's health bar and the kill's score, the guard's attack on the raised area,
 * and the player's mode read back from the save. Most checks compare a position or state before
 * and after a run of frames. move returns only the signs of the change, so the tests do not depend
 * on speeds. Pixel checks read the screen bitmap that frames drew, at points taken from a unit's
 * screen coordinates.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.util.Arrays;
import org.junit.Test;

/** Playing a level, from Start (GameSession): the keys, the guard, the hits, the saved mode. */
public class LevelPlayTest extends GameSession {

   /** The sign of the player's move (x, y) while the key is held. */
   private int[] move(int code) {
      int x = GameEngine.player.posX;
      int y = GameEngine.player.posY;
      keyDown(code);
      // Three frames with the key held and one after its release, so the position is compared
      // after the move has stopped; a step right gives {1, 0}.
      frames(3);
      keyUp(code);
      frames(1);
      return new int[] {Integer.signum(GameEngine.player.posX - x), Integer.signum(GameEngine.player.posY - y)};
   }

   @Test
   public void theDpadAndTheNumberKeysMoveThePlayerTheWayPressedAndAnUnknownKeyDoesNothing() {
      toLevel();
      // Each row holds the key code, then the expected signs of the x and y changes; 9, 1, 3 and 7
      // are the diagonals.
      int[][] moves = {
         {KeyEvent.KEYCODE_DPAD_RIGHT, 1, 0}, {KeyEvent.KEYCODE_DPAD_LEFT, -1, 0}, {KeyEvent.KEYCODE_DPAD_DOWN, 0, 1},
         {KeyEvent.KEYCODE_DPAD_UP, 0, -1}, {KeyEvent.KEYCODE_6, 1, 0}, {KeyEvent.KEYCODE_4, -1, 0},
         {KeyEvent.KEYCODE_8, 0, 1}, {KeyEvent.KEYCODE_2, 0, -1}, {KeyEvent.KEYCODE_9, 1, 1},
         {KeyEvent.KEYCODE_1, -1, -1}, {KeyEvent.KEYCODE_3, 1, -1}, {KeyEvent.KEYCODE_7, -1, 1},
      };
      // Each move starts where the last one ended, so every row measures only its own key.
      for (int[] expected : moves) {
         int[] moved = move(expected[0]);
         assertEquals("key " + expected[0] + " x", expected[1], moved[0]);
         assertEquals("key " + expected[0] + " y", expected[2], moved[1]);
      }
      // A key the game has no key for (a letter: T, Y and G have Android codes that are the
      // J2ME codes of 0, 5 and #) leaves the player where and as it was: no special, shot or dash.
      int state = GameEngine.player.state;
      for (int code : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_G}) {
         assertArrayEquals("key " + code, new int[] {0, 0}, move(code));
         assertEquals("key " + code, state, GameEngine.player.state);
      }
   }

   @Test
   public void aShotFliesTheWayThePlayerFacesOffTheAxesToo() {
      toLevel();
      // The player faces up-right (3), down-left (7), then left (4), and fires (5): the shot flies
      // that way.
      int[][] shots = {{KeyEvent.KEYCODE_3, 1, -1}, {KeyEvent.KEYCODE_7, -1, 1}, {KeyEvent.KEYCODE_4, -1, 0}};
      for (int[] expected : shots) {
         // move turns the player to face that way before the shot.
         move(expected[0]);
         keyDown(KeyEvent.KEYCODE_5);
         // projectiles[0] must be this shot, which is why each round ends by waiting for the last
         // shot to disappear.
         assertTrue(waitFor(() -> GameEngine.projectileCount > 0, 10));
         Unit shot = GameEngine.projectiles[0];
         int x = shot.posX;
         int y = shot.posY;
         frames(2);
         keyUp(KeyEvent.KEYCODE_5);
         assertEquals("key " + expected[0] + " x", expected[1], Integer.signum(shot.posX - x));
         assertEquals("key " + expected[0] + " y", expected[2], Integer.signum(shot.posY - y));
         // Up to 40 frames for the shot to leave, so the next round's projectiles[0] is a new
         // shot.
         assertTrue(waitFor(() -> GameEngine.projectileCount == 0, 40));
      }
   }

   /** A pixel of the guard's health bar (35 by 3 above it), 30 pixels into its fill. */
   private int healthBar(Unit guard) {
      // guard.screenX - 16 is taken as the bar's left edge, and the pixel 30 in is green while the
      // fill covers it; the test expects it white after one hit.
      return screen.getPixel(guard.screenX - 16 + 30, guard.screenY - 84);
   }

   /** Whether the screen shows the shot's colour. */
   private boolean showsShot() {
      // The whole bitmap is copied out, row by row, to look for one colour.
      int[] pixels = new int[screen.getWidth() * screen.getHeight()];
      screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
      return Arrays.stream(pixels).anyMatch(p -> p == 0xffff8000);
   }

   @Test
   public void theGuardStaysAndThePlayersShotsLowerItsHealthBarUntilItFallsAndTheKillScores() {
      toLevel();
      frames(5);
      // The guard is on the map at full health, its behaviour running (set up, now standing), and
      // nothing has been killed; its health bar is full (green).
      Unit guard = unitOfKind(1);
      assertNotNull(guard);
      assertEquals(2, guard.state);
      // attrs[4] holds the full health and attrs[2] the current, as the checks below read them.
      int full = guard.attrs[4];
      assertTrue(full > 0 && guard.attrs[2] == full);
      assertEquals(0, GameEngine.score);
      assertEquals(0xff00ff00, healthBar(guard));
      // The player walks towards it and shoots: the shots hit, the bar falls.
      keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
      // Eight frames of walking right bring the player within range of the guard.
      frames(8);
      keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
      // A shot in flight shows: its bank's orange square, a colour nothing else on the screen has.
      assertFalse(showsShot());
      keyDown(KeyEvent.KEYCODE_5);
      // Before the release, the shot must be in flight and drawn.
      assertTrue(waitFor(() -> GameEngine.projectileCount > 0 && GameEngine.projectiles[0].state == 1 && showsShot(), 10));
      keyUp(KeyEvent.KEYCODE_5);
      assertTrue(waitFor(() -> guard.attrs[2] < full, 20));
      // One hit lowers the guard's health but leaves it above 0.
      assertTrue(guard.attrs[2] > 0);
      assertEquals(0xffffffff, healthBar(guard));
      // Up to five more shots, stopping as soon as the guard is gone; waitFor then covers a shot
      // still in flight.
      for (int i = 0; i < 5 && unitOfKind(1) != null; i++) {
         key(KeyEvent.KEYCODE_5);
      }
      assertTrue(waitFor(() -> unitOfKind(1) == null, 20));
      // One kill of the guard scores 10.
      assertEquals(10, GameEngine.score);
   }

   @Test
   public void onTheRaisedAreaTheGuardTurnsClosesInAndHurtsThePlayer() {
      toLevel();
      Unit guard = unitOfKind(1);
      PlayerController player = GameEngine.player;
      int x = guard.posX;
      frames(1);
      // A pixel of the guard's body, taken before anything moves; a match later shows the attack
      // is drawn at the guard's place.
      int body = screen.getPixel(guard.screenX, guard.screenY + 4);
      // The player walks right, up the ramp onto the guard's raised area (it takes flag 512 there),
      // and stops.
      keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
      assertTrue(waitFor(() -> player.hasFlag(512), 20));
      keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
      // The guard, which stood facing right, turns to the player, closes in and attacks: the
      // player's health falls, but it lasts the first hit and the level goes on.
      assertTrue(waitFor(() -> player.attrs[4] < player.attrs[3], 60));
      assertTrue(player.attrs[4] > 0);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      assertTrue(guard.hasFlag(1));
      // The guard has moved left, towards the player.
      assertTrue(guard.posX < x);
      // The attack plays where the guard stands, and lands one hit.
      int health = player.attrs[4];
      frames(1);
      assertEquals(body, screen.getPixel(guard.screenX, guard.screenY + 4));
      // Health unchanged once the guard leaves state 27 shows the attack landed only one hit.
      assertTrue(waitFor(() -> guard.state != 27, 20));
      assertEquals(health, player.attrs[4]);
   }

   @Test
   public void thePlayersSavedModeIsReadBackAfterARestartAndKept() {
      toMainMenu();
      destroy();
      // The save the game wrote, as a session that ended in mode 2 leaves it (the byte after the
      // stock, the upgrades, the sound switch, the level unlocked and the slot element).
      byte[][] save = {null};
      // With the lengths newProcess sets, 32 + 64 + 3 puts the mode byte at index 99.
      int mode = GameEngine.stock.length + GameEngine.upgrades.length + 3;
      // GLLib's file access runs on the main thread, as the game's own does.
      onMain(() -> save[0] = GLLib.readFileBytes("save"));
      save[0][mode] = 2;
      onMain(() -> GLLib.writeFileBytes("save", save[0]));
      // The new process drops the in-memory state, so the mode can only come from the save.
      newProcess();
      toLevel();
      assertTrue(GameEngine.player.isModeTwo());
      destroy();
      // Destroying the game writes the save again; byte 99 still 2 shows the mode was carried
      // through.
      onMain(() -> save[0] = GLLib.readFileBytes("save"));
      assertEquals(2, save[0][mode]);
   }
}
