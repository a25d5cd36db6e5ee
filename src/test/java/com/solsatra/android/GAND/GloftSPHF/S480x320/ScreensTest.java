/*
 * Tests the title, the main menu, the level list and the in-level controls, driven as a player
 * would with GameSession's key, tap and touch helpers. Layouts are given by index and elements by
 * position within them, and tapElement turns an element into a screen point, so these tests follow
 * the layout data. Each step asserts the engine's static state (gameState, confirmShown,
 * levelHighlight, dialog) before the next input, which keeps a failure close to its cause.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.Test;

/** The screens the touch layer describes, driven from Start (GameSession) with keys and taps. */
public class ScreensTest extends GameSession {

   @Test
   public void theTitleGoesOnToTheMainMenuAndAsksBeforeQuitting() {
      startFromStart();
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      // BACK (the right softkey) asks (layout 2's box); its No, tapped, keeps the title.
      key(KeyEvent.KEYCODE_BACK);
      assertTrue(GameEngine.confirmShown);
      tapElement(2, 7, 0, 0);
      assertFalse(GameEngine.confirmShown);
      assertEquals(GameEngine.STATE_TITLE, GameEngine.gameState);
      // A second BACK opens the box again, this time for the Yes path.
      key(KeyEvent.KEYCODE_BACK);
      // Yes is chosen first: select quits.
      key(KeyEvent.KEYCODE_5);
      // Only finish is waited for; tearDown destroys the activity.
      assertTrue(waitFor(() -> game.get().isFinishing(), 20));
   }

   @Test
   public void theLevelListScrollsToTheChosenEntryAndStartsOnlyAnUnlockedLevel() {
      toMainMenu();
      firstEntry();
      // The second entry plays level id 1 (LevelData.pairMap) and is locked: select asks (message
      // 549, layout 40's box) whether to open the store; No keeps the list.
      key(KeyEvent.KEYCODE_DPAD_RIGHT);
      assertEquals(1, GameEngine.levelId);
      assertEquals(0, GameEngine.levelInfo);
      key(KeyEvent.KEYCODE_5);
      assertEquals(549, GameEngine.messageId);
      assertTrue(GameEngine.confirmShown);
      tapElement(40, 12, 0, 0);
      assertFalse(GameEngine.confirmShown);
      // The right softkey (Back), tapped, returns to the main menu.
      tap(440, 297);
      assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
      // Select on the menu, with Play still highlighted, opens the list again.
      key(KeyEvent.KEYCODE_5);
      // Three entries show: choosing the fourth scrolls the list one 134-pixel step.
      for (int i = 0; i < 3; i++) {
         // Each 6 moves the highlight one entry right, from 0 to 3.
         key(KeyEvent.KEYCODE_6);
      }
      assertEquals(3, GameEngine.levelHighlight);
      // listSpeed 0 shows the scroll has stopped at -134 rather than passing through it.
      assertTrue(waitFor(() -> GameEngine.listScroll == -134 && GameEngine.listSpeed == 0, 10));
      // The left arrow (held) chooses the entry before; a touched entry is chosen and started:
      // locked, its box's Yes opens the store.
      tapElement(34, 218, 0, 0);
      assertEquals(2, GameEngine.levelHighlight);
      // touchEntry shifts the tap by the -134 scroll, so entry 1 is hit where it shows.
      touchEntry(1);
      assertEquals(1, GameEngine.levelHighlight);
      assertTrue(GameEngine.confirmShown);
      tapElement(40, 6, 0, 0);
      assertEquals(31, GameEngine.gameState);
   }

   @Test
   public void inALevelThePadMovesThePlayerAndASecondFingerOnAttackActs() {
      toLevel();
      frames(2);
      int x = GameEngine.player.posX;
      // A finger right of the pad's centre (82, 239) holds the right key.
      touch(MotionEvent.ACTION_DOWN, 142, 239);
      frames(4);
      assertTrue(GameEngine.player.posX > x);
      // A second finger on Attack (L15/43, select) while the first stays on the pad: the player attacks.
      int walking = GameEngine.player.state;
      short[] attack = GameEngine.layouts[15][43];
      // The pointer index 1 sits in the action's index bits: finger 1 goes down while finger 0
      // stays.
      twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 142, 239, attack[2], attack[3]);
      frames(2);
      assertTrue(GameEngine.player.state != walking);
      // Finger 1 lifts first, then finger 0, so no key stays held after the test.
      twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 142, 239, attack[2], attack[3]);
      touch(MotionEvent.ACTION_UP, 142, 239);
      frames(2);
   }

   /** One event of two fingers (ids 0 and 1) at x0, y0 and x1, y1. */
   private void twoFingers(int action, int x0, int y0, int x1, int y1) {
      // A new PointerProperties has id 0, so only finger 1's id needs setting.
      MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
      MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
      fingers[1].id = 1;
      at[0].x = x0;
      at[0].y = y0;
      at[1].x = x1;
      at[1].y = y1;
      long now = android.os.SystemClock.uptimeMillis();
      // After the pointer arrays come metaState 0, buttonState 0, precisions 1 and zeros for
      // device, edge flags, source and flags.
      onMain(() -> game.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0)));
   }

   @Test
   public void theSoftkeyRegionPausesTheLevelASelectResumesItAndTheRightSoftkeyLeavesIt() {
      toLevel();
      // Pause (L15/9, the left softkey's region): the dialog shows and the level stands still; its
      // script, which ends the level after about 12 s, waits.
      tapElement(15, 9, 0, 0);
      assertNotNull(GameEngine.dialog);
      // About 4 s of frames (90 × 45 ms); the state must still be the level while the dialog
      // shows.
      frames(90);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      // A tap anywhere resumes: the player turns to the guard, shoots it down (10) and the script
      // goes on and ends the level, won.
      tap(240, 100);
      assertTrue(waitFor(() -> GameEngine.dialog == null, 20));
      // Right turns the player to face the guard before the shots.
      key(KeyEvent.KEYCODE_DPAD_RIGHT);
      // Up to eight shots, stopping as soon as the guard is gone.
      for (int i = 0; i < 8 && unitOfKind(1) != null; i++) {
         key(KeyEvent.KEYCODE_5);
      }
      // Up to 300 frames for the script to end the level.
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_RESULT, 300));
      // Back in the list, the entry just won shows its new best score.
      key(KeyEvent.KEYCODE_5);
      assertEquals(GameEngine.STATE_LIST, GameEngine.gameState);
      // The new best is the 10 the guard's kill scored.
      assertEquals(10, GameEngine.levelScore);
      // In the next level, MENU pauses too; the right softkey (Menu) then fades out of the level
      // into the main menu.
      key(KeyEvent.KEYCODE_5);
      assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
      key(KeyEvent.KEYCODE_MENU);
      assertNotNull(GameEngine.dialog);
      tap(440, 297);
      // nextState is set at once; gameState follows only when the fade ends, hence the wait.
      assertEquals(GameEngine.STATE_MENU, GameEngine.nextState);
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_MENU, 30));
      // Leaving the level clears the player.
      assertNull(GameEngine.player);
   }
}
