/*
 * Tests what level 0's script puts on the screen and in the save, and what the special attack
 * costs; each test reaches the level through the toLevel override, which also waits for the
 * script's banner. Checks read pixels of the screen bitmap at points worked out from the camera or
 * a unit's position, and the timers kept in static fields such as bannerTicks and Unit.cooldown2.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;

/**
 * What level 0's script does (its second command, at step 2) and the player's special, from Start
 * (GameSession): the banner, the countdown, the waypoint and the marker on the screen, the item in
 * the saved stock, the pickup taken, the special's blast; and the choice it offers later (step 70).
 */
public class ScriptEventsTest extends GameSession {

   /** Into level 0, the script's step 2 run. */
   @Override
   protected void toLevel() {
      super.toLevel();
      // bannerTicks above 0 shows step 2 has run, so every test starts with the banner up.
      assertTrue(waitFor(() -> GameEngine.bannerTicks > 0, 20));
   }

   @Test
   public void theScriptShowsItsBannerCountdownWaypointAndMarker() {
      toLevel();
      frames(1);
      // The banner: its text (string 800) on the dark strip at the top.
      assertEquals(0xFF202020, screen.getPixel(5, 5));
      boolean text = false;
      // Any pixel along row 16 between x 150 and 329 that differs from the strip counts as text.
      for (int x = 150; x < 330; x++) {
         text |= screen.getPixel(x, 16) != 0xFF202020;
      }
      assertTrue(text);
      // The countdown (30 s) runs down and shows over the map (darker than the map beside it).
      int left = Unit.cooldown2;
      // The countdown is held in milliseconds: 30 s is 30000.
      assertTrue(left > 0 && left <= 30000);
      assertNotEquals(screen.getPixel(190, 290), screen.getPixel(200, 295));
      // The waypoint (300, 130) and the marker over the guard (unit 2).
      assertEquals(0xFFFFE000, screen.getPixel(300 - GameEngine.cameraX, 130 - GameEngine.cameraY));
      Unit guard = unitOfKind(1);
      // The marker is checked 65 pixels above the guard's screen position.
      assertEquals(0xFFFF2020, screen.getPixel(GameEngine.toScreenX(guard.posX), GameEngine.toScreenY(guard.posY) - 65));
      frames(3);
      // The countdown must fall over three frames.
      assertTrue(Unit.cooldown2 < left);
      // The banner goes after its time; the countdown stays.
      assertTrue(waitFor(() -> GameEngine.bannerTicks == 0, 100));
      frames(1);
      assertNotEquals(0xFF202020, screen.getPixel(5, 5));
      assertTrue(Unit.cooldown2 > 0);
   }

   @Test
   public void theScriptsChoiceShowsItsTwoOptionsAndSelectRunsTheChosenOne() {
      toLevel();
      // Later the script asks: Yes (string 6, left) and No (7, right) in the middle of the screen.
      assertTrue(waitFor(() -> textAt(180) && textAt(300), 200));
      // Left moves the choice from No to Yes; select runs Yes's track, which shows its banner.
      key(KeyEvent.KEYCODE_DPAD_LEFT);
      key(KeyEvent.KEYCODE_5);
      assertEquals(6, GameEngine.bannerText);
      assertEquals(0xFF202020, screen.getPixel(5, 5));
      // The options disappear once one is chosen.
      assertFalse(textAt(180) || textAt(300));
   }

   /** White text pixels around (x, 160). */
   private boolean textAt(int x) {
      for (int y = 150; y < 170; y++) {
         // Looks through a 40 by 20 box around (x, 160) for a white pixel.
         for (int dx = -20; dx < 20; dx++) {
            if (screen.getPixel(x + dx, y) == 0xFFFFFFFF) {
               return true;
            }
         }
      }
      return false;
   }

   @Test
   public void theScriptsItemIsSavedAndItsPickupIsTakenByWalkingOntoIt() {
      toMainMenu();
      // stock comes first in the save, so stock[7] is also save byte 7; a count of 0 here must be
      // saved as 1.
      int before = GameEngine.stock[7];
      firstEntry();
      key(KeyEvent.KEYCODE_5);
      // The pickup lies left of the player, who walks onto it and takes it.
      assertTrue(waitFor(() -> unitOfKind(15) != null, 20));
      keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
      assertTrue(waitFor(() -> unitOfKind(15) == null, 20));
      keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
      // The item the script gave is in the stock the level's end saves.
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_RESULT, 400));
      assertEquals(before + 1, GLLib.readFileBytes("save")[7]);
   }

   @Test
   public void oneSpecialPressSpendsAThirdOfTheMeterAndHitsTheUnitsAroundItsTargetOnce() {
      // With no saved mode the player starts in mode 0 (auto), where 0 is the special.
      toLevel();
      Unit guard = unitOfKind(1);
      int full = guard.attrs[2];
      // 96000 is the full meter, so a third is 32000.
      assertEquals(96000, GameEngine.player.getMana());
      // The player walks within the blast's reach of the guard; one press of 0 casts the special
      // once: the guard takes one blast and the meter loses a third (it refills 100 a frame).
      keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
      frames(8);
      keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
      key(KeyEvent.KEYCODE_0);
      frames(6);
      // Exactly one cost taken from the guard's health shows the blast hit it once.
      assertEquals(full - Unit.getCostFor(0), guard.attrs[2]);
      int spent = 96000 - GameEngine.player.getMana();
      // The key's six frames and six more refill at 100 a frame, so spent is about 32000 − 1200 =
      // 30800; the range allows up to 20 frames of refill.
      assertTrue(spent > 30000 && spent <= 32000);
   }
}
