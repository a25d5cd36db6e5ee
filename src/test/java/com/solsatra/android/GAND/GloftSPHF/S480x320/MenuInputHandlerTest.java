/*
 * Tests MenuInputHandler alone, with no GloftSPHF: a GameEngine subclass records every keyPressed
 * call instead of acting on it, and the test calls the handler's press, release and update methods
 * itself. The state is set to the title before the handler is fetched, and each touch is followed
 * by updates so the handler can turn it into a key.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import app.lifecycle.EmptyMidlet;
import app.lifecycle.Platform;

import com.solsatra.android.startup.DeviceIdProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The touch layer: a tap on the title screen's touch zone reaches the game as key 53. */
@RunWith(RobolectricTestRunner.class)
public class MenuInputHandlerTest {

   @Test
   public void aTapInsideTheTitleZoneSendsKey53AndOneOutsideNothing() {
      Platform activity = Robolectric.buildActivity(EmptyMidlet.class).create().get();
      DeviceIdProvider.setContext(activity);
      // The engine's event tracker reads the device id.
      Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
      final List<Integer> pressed = new ArrayList<>();
      GameEngine engine = new GameEngine(activity, null) {
         @Override
         protected void keyPressed(int key) {
            pressed.add(key);
         }
      };
      GameEngine.gameState = GameEngine.STATE_TITLE;
      MenuInputHandler touch = MenuInputHandler.getInstance(engine);
      // One update before any touch, so the first press is seen as new.
      touch.update();

      touch.onTouchPress(600, 400);
      touch.update();
      touch.onTouchRelease(600, 400);
      // Five updates after the release give the handler time to send a key; none may come from
      // outside the zone.
      for (int i = 0; i < 5; i++) {
         touch.update();
      }
      assertTrue(pressed.isEmpty());

      touch.onTouchPress(240, 160);
      touch.update();
      touch.onTouchRelease(240, 160);
      for (int i = 0; i < 5; i++) {
         touch.update();
      }
      // Only the first key recorded is checked; the earlier empty list shows it came from this
      // tap.
      assertEquals(53, (int) pressed.get(0));
   }
}
