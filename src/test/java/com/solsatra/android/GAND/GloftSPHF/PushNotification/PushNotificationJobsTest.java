/*
 * Exercises PushNotificationReceiver against a local PushServer under Robolectric: device
 * registration, login, remote and local messages, notification display, quiet hours and retries.
 * Before each test, startServer writes a fixed ANDROID_ID into secure settings. A test either
 * calls register, which creates the game activity and waits through its registration until an id
 * and a user token are stored, or initialize, which sets up push on a plain activity without
 * registering. startEngine installs a GameEngine subclass that records what push dispatches. await
 * is the shared poll: it idles the main looper and fires pending registration alarms.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.graphics.SceneManager;
import app.lifecycle.Platform;
import app.lifecycle.PlatformTest;

import com.google.android.gcm.GCMRegistrar;
import com.solsatra.android.GAND.GloftSPHF.R;
import com.solsatra.android.GAND.GloftSPHF.S480x320.GameEngine;
import com.solsatra.android.GAND.GloftSPHF.S480x320.GloftSPHF;
import com.solsatra.android.GAND.GloftSPHF.Start;
import com.solsatra.android.startup.DeviceIdProvider;
import com.solsatra.android.startup.ResolutionScaler;
import com.solsatra.stub.push.PushServer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The push jobs, against the push server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobsTest {
    private final PushServer server = new PushServer();
    private Activity game;
    private Hashtable launchData;
    /**
     * CopyOnWriteArrayList, so adds from another thread and the test's reads need no lock.
     */
    private final List<String> results = new CopyOnWriteArrayList<String>();

    @Before
    public void startServer() throws Exception {
        server.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main thread until done, firing the device registration's retry alarms. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 seconds. Each round runs the main looper and fires
        // only alarms whose EXTRA_REQUEST_TYPE is 0, leaving alarms of other request types for the
        // tests to inspect.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
                if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(PushNotificationReceiver.EXTRA_REQUEST_TYPE, -1) == 0) {
                    alarms().fireAlarm(alarm);
                }
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    /** An activity that starts push as the game does, without the device registration. */
    private void initialize() {
        game = Robolectric.buildActivity(Activity.class).create().get();
        DeviceIdProvider.setContext(game);
        PushNotificationReceiver.initialize(game);
    }

    /** The game starts: the device registers with the push server. Returns its user id. */
    private String register() throws InterruptedException {
        game = Robolectric.buildActivity(PlatformTest.Midlet.class).create().get();
        // A registration id alone is not enough: the user id is read only after RandomUserToken is
        // stored too.
        await(() -> !GCMRegistrar.getRegistrationId(game).isEmpty() && PushPreferences.getPreferences(game).contains("RandomUserToken"));
        return PushPreferences.getPreferences(game).getString("RandomUserID", null);
    }

    /** The game's engine, as the game builds it; it records what push hands it. */
    private void startEngine() {
        // The results entries take the form requestType:result:jbdy, for example 2:-1:Far+away.
        new GameEngine(game, SceneManager.getInstance((Platform) game)) {
            @Override
            public void dispatch(Hashtable data) {
                launchData = data;
            }

            @Override
            public void dispatch(int requestType, int result, Hashtable data) {
                results.add(requestType + ":" + result + ":" + data.get("jbdy"));
            }
        };
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Map<String, String> message(String type, String subject, String body) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("type", type);
        fields.put("subject", subject);
        fields.put("body", body);
        return fields;
    }

    @Test
    public void theDeviceRegistersAndGetsItsIdFromTheServer() throws Exception {
        String user = register();
        String registrationId = GCMRegistrar.getRegistrationId(game);
        // The registration id begins with reg-, and the user id contains this device's id.
        assertTrue(registrationId.startsWith("reg-"));
        assertTrue(user.contains(DeviceIdProvider.getDeviceId()));
        // The endpoint and the device are registered with the server after the id arrives.
        await(() -> server.endpoints.containsKey(user) && server.endpoints.get(user).contains(registrationId) && server.devices.containsKey(user));
        // No status flags are set after a clean registration.
        assertEquals(0, PushNotificationReceiver.getStatusFlags(false));
    }

    @Test
    public void aLoginKeepsAPasswordThatHoldsReservedCharacters() throws Exception {
        initialize();
        // The & and + in the password must reach the server unsplit and unchanged for this login
        // to return a token.
        assertTrue(!PushNotificationReceiver.fetchAccessTokenWithRetry("ann", "a&b+c", "gllive", 1).isEmpty());
        // The account holds the whole password: its first part alone is refused.
        assertEquals("", PushNotificationReceiver.fetchAccessTokenWithRetry("ann", "a", "gllive", 1));
    }

    @Test
    public void aMessageSentToTheDeviceArrivesAsANotificationWithItsTextAndIcon() throws Exception {
        // register returns the user id that send addresses. The subject becomes the notification
        // title and the body its text.
        server.send(register(), message("launch", "Base", "Your base is ready"), 0, null);
        await(() -> notifications().size() == 1);
        Notification shown = notifications().get(0);
        assertEquals("Base", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your base is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.pn_status_icon, shown.getSmallIcon().getResId());
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi")
    public void tappingTheNotificationStartsStartWhichHandsTheDataToTheGame() throws Exception {
        Map<String, String> fields = message("play", "Duel", "Bob challenges you");
        fields.put("reply_to", "bob");
        server.send(register(), fields, 0, null);
        await(() -> notifications().size() == 1);
        // The tap is replayed by taking the intent saved in the notification's content
        // PendingIntent.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        Start start = Robolectric.buildActivity(Start.class, tap).create().get();
        // Start hands on to a further activity. startEngine is installed before GloftSPHF is
        // created, so dispatch captures the launch data.
        Intent sizeActivity = shadowOf(start).getNextStartedActivity();
        startEngine();
        Robolectric.buildActivity(GloftSPHF.class, sizeActivity).create();
        Hashtable data = launchData;
        assertEquals("bob", data.get("friend_id"));
        // A reply_to field becomes friend_id, and a play message sets EXTRA_GOTO_MULTIPLAYER to 1.
        assertEquals(1, data.get(PushNotificationReceiver.EXTRA_GOTO_MULTIPLAYER));
        assertEquals("Bob challenges you", data.get("body"));
    }

    @Test
    public void aLocalPushScheduledForLaterFiresThroughTheAlarmAndShows() throws Exception {
        initialize();
        Hashtable table = new Hashtable(message("info", "Energy", "Energy refilled"));
        // A delay of "3600" schedules an alarm about 3600000 ms ahead, within 5000 ms, and the
        // returned local id starts with PN_LID_.
        String id = PushNotificationReceiver.sendMessageFromTable(table, "3600", null, false);
        assertTrue(id.startsWith("PN_LID_"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 3600000L, alarm.triggerAtTime, 5000);
        assertTrue(notifications().isEmpty());
        // Nothing shows until the alarm fires. Once it fires and the looper idles, the
        // notification appears.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Energy refilled", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cancellingALocalPushStopsItEvenAfterAReboot() throws Exception {
        register();
        String id = PushNotificationReceiver.sendMessageFromTable(new Hashtable(message("info", "Energy", "Energy refilled")), "3600", null, false);
        // processPushId returns 1 for the known id and removes its alarm. A boot broadcast to
        // LocalPushReceiver must not schedule it again.
        assertEquals(1, PushNotificationReceiver.processPushId(id, false));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        new LocalPushReceiver().onReceive(game, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void quietHoursSilenceANotification() throws Exception {
        initialize();
        PushNotificationReceiver.setOption(true);
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, e.g. 13:05 gives 13 * 60 + 5 = 785.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        PushNotificationReceiver.setQuietHours(minute + 1, minute + 2);
        PushNotificationReceiver.showNotification(game, "Night", "Quiet", new Intent());
        PushNotificationReceiver.setQuietHours(0, 24 * 60);
        PushNotificationReceiver.showNotification(game, "Day", "Loud", new Intent());
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification quiet = notifications().get(0);
        Notification loud = notifications().get(1);
        // Importance belongs to the channel, so each notification's channel is looked up by its
        // id.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(quiet.getChannelId()).getImportance());
        assertEquals(0, quiet.defaults);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(loud.getChannelId()).getImportance());
        assertEquals(Notification.DEFAULT_ALL, loud.defaults);
    }

    @Test
    public void disabledNotificationsAreNotShown() throws Exception {
        String user = register();
        PushNotificationReceiver.setEnabled(false);
        server.send(user, message("info", "News", "Not to be shown"), 0, null);
        // A fixed 1.5 s wait, because when nothing must appear there is no event to wait for.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aFailedRequestIsRetriedWithBackoffAndReportedWhenRetriesRunOut() throws Exception {
        register();
        server.stop();
        ResolutionScaler.resolutionName = "480x320";
        startEngine();
        // With the server stopped and the last argument true, a delay of "1900000" returns "p" and
        // the request fails. Each failure schedules a retry alarm of request type 2, which await
        // leaves alone, so the loop fires them itself.
        assertEquals("p", PushNotificationReceiver.sendMessageFromTable(new Hashtable(message("info", "Later", "Far away")), "1900000", null, true));
        long[] delays = new long[2];
        for (int attempt = 0; attempt < 2; attempt++) {
            await(() -> alarms().peekNextScheduledAlarm() != null);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            // Each delay is measured before its alarm fires: about 20000 ms, then 40000 ms, each
            // within 2000 ms, so the wait doubles.
            delays[attempt] = alarm.triggerAtTime - System.currentTimeMillis();
            assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra(PushNotificationReceiver.EXTRA_REQUEST_TYPE, -1));
            alarms().fireAlarm(alarm);
        }
        // The two failed tries report -1, and when the retries run out the third reports -2, with
        // the body form-encoded as Far+away. No alarm is left afterwards.
        await(() -> results.contains("2:-2:Far+away"));
        assertEquals(20000, delays[0], 2000);
        assertEquals(40000, delays[1], 2000);
        assertEquals(List.of("2:-1:Far+away", "2:-1:Far+away", "2:-2:Far+away"), results.stream().filter(r -> r.startsWith("2:")).collect(Collectors.toList()));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
