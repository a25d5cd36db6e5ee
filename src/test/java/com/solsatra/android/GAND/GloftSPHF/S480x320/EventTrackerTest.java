/*
 * Tests EventTracker end to end against a local TrackingServer. Each test starts a server on a
 * free port and points Config.serverConfigUrl at it, so the config request reaches that server as
 * well. Tests record events, then call tick through tickUntil until the server holds a given
 * number of messages or the record store holds a given number of stored messages.
 * Config.retryLimit, queueSize and batchSize are static and changed by some tests; their values
 * are saved in fields when the test object is built and put back in tearDown.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import app.lifecycle.EmptyMidlet;
import app.lifecycle.Platform;
import app.recordstore.RecordStore;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import tracking.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    private Platform game;
    private TrackingServer server;
    /**
     * These initialisers run when JUnit builds the test object, before any test body changes
     * Config.
     */
    private final int retryLimit = Config.retryLimit;
    private final int queueSize = Config.queueSize;
    private final int batchSize = Config.batchSize;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(EmptyMidlet.class).setup().get();
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Port 0 takes any free port; one test reads it back to restart the server on the same
        // address.
        server = TrackingServer.start(0);
        Config.serverConfigUrl = server.configUrl();
    }

    @After
    public void tearDown() {
        server.stop();
        Config.retryLimit = retryLimit;
        Config.queueSize = queueSize;
        Config.batchSize = batchSize;
    }

    /** Ticks the tracker as the engine does, frame by frame, until done holds (at most 20 s). */
    private static void tickUntil(EventTracker tracker, BooleanSupplier done) throws InterruptedException {
        // The final assertion fails the test if the 20 s pass without done holding.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            tracker.tick(500);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private static JSONArray events(String message) throws Exception {
        // The key "events":[ is ten characters, so indexOf plus 9 lands on the opening bracket;
        // cutting the last character drops the outer closing brace, which requires events to be
        // the message's last member.
        return new JSONArray(message.substring(message.indexOf("\"events\":[") + 9, message.length() - 1));
    }

    private static int storedMessages() {
        // Whichever store opens first is counted, and one of its records is not a message, hence
        // the minus one; a store that fails to open is skipped, and -1 means neither opened.
        for (String name : new String[] {"tracking_data2", "tracking_data1"}) {
            try {
                return RecordStore.openStore(name, false).getRecordCount() - 1;
            } catch (RuntimeException missing) {
            }
        }
        return -1;
    }

    @Test
    public void aRecordedEventReachesTheServerAsTheTrackersJson() throws Exception {
        // The tracker takes "120" and "SPHF"; "SPHF" comes back as ggid and "120" in the event's
        // data.
        EventTracker tracker = new EventTracker(game, "120", "SPHF");
        tracker.recordEvent(2, 0, "7", "boss", "gagn\u00e9");
        tickUntil(tracker, () -> server.messages().size() == 1);

        String message = server.messages().get(0);
        assertTrue(message, message.startsWith("{\"pkg_id\":\"0\",\"ggid\":\"SPHF\","));
        assertTrue(message, message.contains("\"proto_ver\":\"1\",\"events\":["));
        JSONObject event = events(message).getJSONObject(0);
        assertEquals(2, event.getInt("type"));
        // The token must start with the event's "" value and a dot.
        assertTrue(event.getString("token").startsWith(event.getString("") + "."));
        JSONObject data = event.getJSONObject("data");
        assertEquals("120", data.getString(""));
        assertEquals("7", data.getString("param1"));
        assertEquals("boss", data.getString("param2"));
        // A non-ASCII parameter must survive the trip to the server unchanged.
        assertEquals("gagn\u00e9", data.getString("param3"));
    }

    @Test
    public void eventsRecordedWhileTheServerIsDownAreStoredAndSentOnceItAnswers() throws Exception {
        EventTracker tracker = new EventTracker(game, "120", "SPHF");
        tracker.recordEvent(1, 0, "first", "0");
        // Sent, acknowledged and gone from the store.
        tickUntil(tracker, () -> server.messages().size() == 1 && storedMessages() == 0);
        // The server restarts on this port, so the address held in the stored config stays valid.
        int port = server.port();
        server.stop();

        // With retryLimit at 5 the 12 events split into messages of 5, 5 and 2, the three stored
        // messages and the sizes checked later.
        Config.retryLimit = 5;
        for (int i = 0; i < 12; i++) {
            tracker.recordEvent(1, 0, "e" + i, "0");
        }
        // After Config.pollInterval failed tries the tracker keeps its three messages in the record store.
        tickUntil(tracker, () -> storedMessages() == 3);

        // The game starts again; the new tracker finds them there and sends them once the server answers.
        server = TrackingServer.start(port);
        EventTracker restarted = new EventTracker(game, "120", "SPHF");
        tickUntil(restarted, () -> server.messages().size() == 3);
        // The stored config is still valid, so the restarted tracker sends no config request.
        assertEquals("the server config comes from the record store", 0, server.configRequests());
        List<String> messages = server.messages();
        int sent = 0;
        // sent runs across all three messages, so the events must arrive in order e0 to e11.
        for (int m = 0; m < 3; m++) {
            JSONArray events = events(messages.get(m));
            assertEquals(m < 2 ? 5 : 2, events.length());
            for (int i = 0; i < events.length(); i++) {
                assertEquals("e" + sent++, events.getJSONObject(i).getJSONObject("data").getString("param1"));
            }
        }
        // Messages sent and acknowledged must also leave the store.
        tickUntil(restarted, () -> storedMessages() == 0);
    }

    @Test
    public void aRejectedMessageIsRetriedThenKeptForTheNextRound() throws Exception {
        // With 410 the message is sent Config.pollInterval times, then stored instead of dropped.
        server.rejectMessages("410");
        EventTracker tracker = new EventTracker(game, "120", "SPHF");
        tracker.recordEvent(1, 0, "a", "b");
        tickUntil(tracker, () -> storedMessages() == 1);
        assertEquals(Config.pollInterval, server.messages().size());

        server.rejectMessages(null);
        // Once the server accepts, one more send succeeds and the stored message is removed.
        tickUntil(tracker, () -> server.messages().size() == Config.pollInterval + 1);
        tickUntil(tracker, () -> storedMessages() == 0);
    }

    @Test
    public void storedMessagesThatWereNotReadBackAreCopiedWhole() throws Exception {
        // With retryLimit 1 each message carries one event, and queueSize and batchSize of 3 make
        // five messages overflow.
        Config.retryLimit = 1;
        Config.queueSize = 3;
        Config.batchSize = 3;
        String[] params = {"a", "a longer first parameter", "b", "c", "d"};
        EventTracker tracker = new EventTracker(game, "120", "SPHF");
        for (String param : params) {
            tracker.recordEvent(1, 0, param, "0");
        }
        // Five messages are more than batchSize: they are stored, and the first two are read back.
        tracker.tick(500);
        // The game exits; the other three are copied from the old store into the new one.
        tracker.destroy();

        EventTracker restarted = new EventTracker(game, "120", "SPHF");
        tickUntil(restarted, () -> server.messages().size() == params.length);
        // All five must arrive, each with one event and in recording order, including the three
        // copied between stores.
        for (int m = 0; m < params.length; m++) {
            JSONArray events = events(server.messages().get(m));
            assertEquals(1, events.length());
            assertEquals(params[m], events.getJSONObject(0).getJSONObject("data").getString("param1"));
        }
    }

    @Test
    public void aMessageRefusedWith409AfterItsRetriesIsDroppedFromItsOwnQueue() throws Exception {
        // With 409 the normal message is sent Config.pollInterval times and then dropped, leaving
        // the store empty.
        server.rejectMessages("409");
        EventTracker tracker = new EventTracker(game, "120", "SPHF");
        tracker.recordEvent(1, 0, "normal", "0");
        tickUntil(tracker, () -> storedMessages() == 0);
        assertEquals(Config.pollInterval, server.messages().size());

        // A priority message goes first; once it is refused, the normal one stays stored.
        tracker.recordEvent(1, 0, "kept", "0");
        tracker.recordEvent(1, 1, "priority", "0");
        tickUntil(tracker, () -> storedMessages() == 1);
        List<String> messages = server.messages();
        // Exactly twice pollInterval sends, and the last one carries the priority event, so the
        // normal "kept" message was never sent in this round.
        assertEquals(2 * Config.pollInterval, messages.size());
        assertEquals("priority", events(messages.get(messages.size() - 1)).getJSONObject(0).getJSONObject("data").getString("param1"));
    }
}
