/*
 * Runs the whole game through GameSession's helpers and checks the services around it: quitting
 * and starting again in one JVM, the data a tapped notification carries, and the events a level
 * sends to a tracking server. Each test drives the game with keys and frames, then reads the
 * engine's static fields. quitFromMainMenu ends a session by choosing Quit and Yes, then destroys
 * the activity. data pulls one event's named values out of a message the server received. The
 * first two tests depend on static engine state outliving a destroyed activity, since nothing
 * resets it between their two starts.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import com.solsatra.android.GAND.GloftSPHF.PushNotification.PushNotificationReceiver;
import com.solsatra.android.GAND.GloftSPHF.Start;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import tracking.TrackingServer;

/** The game with the process and the services around it, each job started from Start (GameSession). */
public class GameServicesTest extends GameSession {

   @Test
   public void quitThenStartAgainInTheSameProcessShowsTheTitle() {
      toMainMenu();
      quitFromMainMenu();
      // Each sound player, when released, deletes its file.
      assertEquals(0, Arrays.stream(game.get().fileList()).filter(name -> name.endsWith(".tmp")).count());
      startFromStart();
      // The second start runs in the same JVM, still holding the first session's static engine
      // state; reaching the title shows it starts over from there.
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      // playSound runs on the main thread, where the game runs; two frames later TileMapManager
      // must report sound 1 as playing.
      onMain(() -> GameEngine.playSound(1));
      frames(2);
      assertTrue(TileMapManager.isPlaying(1));
   }

   @Test
   public void aTapStartsTheGameWithItsDataAndARelaunchFromRecentsAfterQuitBringsItNoMore() {
      // Clears pushData and launchData, so the only push data the game can see is what this tap
      // carries.
      newProcess();
      Bundle data = new Bundle();
      data.putString("friend_id", "ann");
      // The intent a tapped notification fires; startFromStart hands it to Start, which forwards
      // it to the size activity.
      Intent tap = PushNotificationReceiver.createIntentForType(RuntimeEnvironment.getApplication(), "Duel", "play", null, data);
      startFromStart(tap);
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      assertEquals("ann", GameEngine.pushData.get("friend_id"));
      // To the main menu, Quit, Yes; then Recents starts the same intent again, marked as from history.
      key(KeyEvent.KEYCODE_5);
      quitFromMainMenu();
      // addFlags changes tap itself and returns it, so the relaunch reuses the same extras; with
      // the history flag set, pushData must stay null.
      startFromStart(tap.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
      assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_TITLE, 200));
      assertNull(GameEngine.pushData);
   }

   @Test
   public void aTappedNotificationReachesTheRunningGameAndItsDataStays() {
      toMainMenu();
      GloftSPHF running = game.get();
      Bundle data = new Bundle();
      data.putString("friend_id", "bob");
      onMain(() -> {
         // The tap restarts Start, whose intent Android hands to the size activity on top of the task.
         Intent tap = PushNotificationReceiver.createIntentForType(running, "Duel", "play", null, data);
         // getNextStartedActivity returns the intent Start fired, which is then delivered to the
         // running GloftSPHF rather than used to build a new one.
         Intent sizeActivity = shadowOf(Robolectric.buildActivity(Start.class, tap).create().get()).getNextStartedActivity();
         assertTrue((sizeActivity.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
         // newIntent on the controller delivers the intent to the existing activity, as Android
         // does for a single-top activity.
         game.newIntent(sizeActivity);
         // A push request's result, as the device registration's comes, goes elsewhere.
         PushNotificationReceiver.notifyListener(0, 0, new Bundle());
      });
      frames(2);
      // The same instance shows no second game activity was created, and the state stays on the
      // menu.
      assertSame(running, game.get());
      assertEquals("bob", GameEngine.pushData.get("friend_id"));
      assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
   }

   @Test
   public void aLevelsStartAndEndReachTheTrackingServer() throws Exception {
      // Port 0 lets the server take a free port; its configUrl then points the game's config fetch
      // at it before the game starts.
      TrackingServer server = TrackingServer.start(0);
      try {
         Config.serverConfigUrl = server.configUrl();
         toLevel();
         assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_RESULT, 400));
         // Exactly two messages are expected, the level's start and its win, in that order.
         assertTrue(waitFor(() -> server.messages().size() == 2, 100));
         List<String> messages = server.messages();
         assertEquals("[\"level_start\",\"0\"]", data(messages.get(0), "param1", "param2"));
         assertEquals("[\"level_won\",\"0\",\"" + GameEngine.score + "\"]", data(messages.get(1), "param1", "param2", "param3"));
      } finally {
         // In finally, so the server stops even when an assertion fails.
         server.stop();
      }
   }

   /** From the main menu down to its last entry, Quit, select it and Yes in its box; the game finishes and is destroyed. */
   private void quitFromMainMenu() {
      // Three presses of 8 move the highlight down to Quit, the menu's last entry.
      for (int i = 0; i < 3; i++) {
         key(KeyEvent.KEYCODE_8);
      }
      // The first select opens the confirm box on Quit, the second chooses its Yes.
      key(KeyEvent.KEYCODE_5);
      key(KeyEvent.KEYCODE_5);
      // isFinishing only shows finish was called; destroy then runs the rest of the lifecycle.
      assertTrue(waitFor(() -> game.get().isFinishing(), 20));
      destroy();
   }

   /** The named values of the message's event. */
   private static String data(String message, String... names) throws Exception {
      // The substring starts 9 characters after the match, at the array's opening bracket, and
      // drops the message's final closing brace; for {"a":1,"events":[{...}]} it gives [{...}].
      // This holds only while events is the message's last key.
      JSONArray events = new JSONArray(message.substring(message.indexOf("\"events\":[") + 9, message.length() - 1));
      assertEquals(1, events.length());
      JSONArray values = new JSONArray();
      for (String name : names) {
         // getString throws when the event's data lacks the name, which fails the test.
         values.put(events.getJSONObject(0).getJSONObject("data").getString(name));
      }
      return values.toString();
   }
}
