package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import org.junit.Test;

/** Playing a level, from Start (GameSession): the keys, the guard, the hits, the saved mode. */
public class LevelPlayTest extends GameSession {

   /** Into level n from the main menu. */
   private void toLevel(int n) {
      toMainMenu();
      firstEntry();
      for (int i = 0; i < n; i++) {
         key(KeyEvent.KEYCODE_8);
      }
      key(KeyEvent.KEYCODE_5);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      // The level's first frame clears the keys; a key goes down after it.
      frames(2);
   }

   /** The sign of the player's move (x, y) while the key is held. */
   private int[] move(int code) {
      int x = GameEngine.player.posX;
      int y = GameEngine.player.posY;
      keyDown(code);
      frames(3);
      keyUp(code);
      frames(1);
      return new int[] {Integer.signum(GameEngine.player.posX - x), Integer.signum(GameEngine.player.posY - y)};
   }

   @Test
   public void theDpadAndTheNumberKeysMoveThePlayerTheWayPressedAndAnUnknownKeyDoesNothing() {
      toLevel(0);
      int[][] moves = {
         {KeyEvent.KEYCODE_DPAD_RIGHT, 1, 0}, {KeyEvent.KEYCODE_DPAD_LEFT, -1, 0}, {KeyEvent.KEYCODE_DPAD_DOWN, 0, 1},
         {KeyEvent.KEYCODE_DPAD_UP, 0, -1}, {KeyEvent.KEYCODE_6, 1, 0}, {KeyEvent.KEYCODE_4, -1, 0},
         {KeyEvent.KEYCODE_8, 0, 1}, {KeyEvent.KEYCODE_2, 0, -1}, {KeyEvent.KEYCODE_9, 1, 1},
         {KeyEvent.KEYCODE_1, -1, -1}, {KeyEvent.KEYCODE_3, 1, -1}, {KeyEvent.KEYCODE_7, -1, 1},
      };
      for (int[] expected : moves) {
         int[] moved = move(expected[0]);
         assertEquals("key " + expected[0] + " x", expected[1], moved[0]);
         assertEquals("key " + expected[0] + " y", expected[2], moved[1]);
      }
      // An unknown key leaves the player where and as it was (not in the special attack).
      int state = GameEngine.player.state;
      assertArrayEquals(new int[] {0, 0}, move(KeyEvent.KEYCODE_A));
      assertEquals(state, GameEngine.player.state);
   }
}
