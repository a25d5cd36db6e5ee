/*
 * Runs the whole program from the Start activity under Robolectric and prints what happens instead
 * of asserting. It starts local tracking, push, billing and back-end servers, points the program
 * at them through system properties, launches Start, and then builds the activity whose class
 * Start's intent names. Every call into an activity goes through onMain, which posts the call to
 * the main looper and blocks, because in INSTRUMENTATION_TEST mode that looper runs on its own
 * thread while the test thread sleeps between frames. Input steps run in order, each followed by
 * frames that draw the decor view into one shared bitmap. That bitmap is written out as the PNG
 * before the servers' counts are printed and the servers are stopped.
 */
package com.solsatra.android.GAND.GloftSPHF;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.solsatra.android.iap.util.BillingServer;
import com.solsatra.stub.push.PushServer;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import tracking.TrackingServer;

/**
 * The README's start command: starts Start on a display of the given size, follows the activity it
 * starts, plays the given input, writes the screen to a PNG and prints what happened.
 * Settings (system properties): size (WxH, default 480x320), input (comma-separated steps:
 * key:CODE, touch:X:Y, wait:MS; default wait:3000), png (default target/screen.png).
 * The game loop posts itself to the main looper for ever, as on a device, so the main looper runs
 * on its own thread; each frame is the screen drawn, as the device's display would.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class StartCommand {

    /** Runs the action on the main thread, where the activities and the game run, and waits. */
    private static <T> T onMain(Callable<T> action) throws Exception {
        // FutureTask passes the result or the exception back to the caller; the 20-second limit
        // makes a stuck main thread fail the run instead of hanging it.
        FutureTask<T> task = new FutureTask<>(action);
        new Handler(Looper.getMainLooper()).post(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        // The servers the program talks to are the stand-ins, on this machine.
        TrackingServer trackingServer = TrackingServer.start(0);
        // Every server property is set before Start is built below, so the launch already sees all
        // of them.
        System.setProperty("tracking.server.url", trackingServer.configUrl());
        // The push server stand-in; start() points the push settings (push.server, gcm.server) at it.
        new PushServer().start();
        BillingServer billingServer = new BillingServer();
        System.setProperty("billing.server.url", billingServer.getUrl());
        // The back-end server that the launch's ServerPinger tests: a local server that counts requests.
        HttpServer backEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger backEndRequests = new AtomicInteger();
        backEnd.createContext("/", exchange -> {
            backEndRequests.incrementAndGet();
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backEnd.start();
        System.setProperty("startup.server.url", "http://127.0.0.1:" + backEnd.getAddress().getPort() + "/");
        // A device has an id, and its media player plays sounds; Robolectric's needs telling.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Each media source is reported with a 1000 ms duration and no preparation delay, so sound
        // playback can proceed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A value such as "800x480" gives {"800", "480"}; a value without an x fails at size[1].
        String[] size = System.getProperty("size", "480x320").split("x");
        // At mdpi one dp is one pixel, so the display is exactly the given pixel size.
        RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp-land-mdpi");
        // setup() runs Start through create, start and resume; the intent it started is read back
        // and started again below, since the running app does not start it on its own.
        Intent intent = onMain(() -> shadowOf(Robolectric.buildActivity(Start.class).setup().get()).getNextStartedActivity());
        System.out.println("Start launched: " + intent);
        if (intent == null) {
            // Only S480x320 is built, and Start fits no larger size down to a smaller display.
            System.out.println("No activity was started: no size activity fits a " + size[0] + "x" + size[1] + " display");
            return;
        }
        // The class named by the intent is loaded by reflection and built with that same intent,
        // so its extras, such as the orientation, reach it.
        Activity activity = onMain(() -> Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
        System.out.println("Started " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // A one-element array lets the lambdas in frames create the bitmap lazily, because
        // captured locals must be effectively final.
        Bitmap[] screen = new Bitmap[1];
        for (String step : System.getProperty("input", "wait:3000").split(",")) {
            // "touch:240:160" splits into {touch, 240, 160} and "wait:3000" into {wait, 3000}.
            String[] part = step.trim().split(":");
            if (part[0].equals("key")) {
                int code = Integer.parseInt(part[1]);
                // The key is held down for 100 ms of frames before it is released.
                onMain(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
                frames(root, screen, 100);
                onMain(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
            } else if (part[0].equals("touch")) {
                float x = Float.parseFloat(part[1]), y = Float.parseFloat(part[2]);
                long now = SystemClock.uptimeMillis();
                // Both events share the down time, so they form one gesture, with the release 100
                // ms later.
                onMain(() -> root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)));
                frames(root, screen, 100);
                onMain(() -> root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0)));
            }
            // A wait step runs for its own milliseconds; every other step, including an unknown
            // one, gets 300 ms after release.
            frames(root, screen, part[0].equals("wait") ? Integer.parseInt(part[1]) : 300);
            System.out.println("After " + step + ": finishing=" + activity.isFinishing());
        }
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen[0].compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
        System.out.println("Tracking server received " + trackingServer.messages().size() + " message(s)");
        trackingServer.stop();
        System.out.println("Billing server received " + billingServer.getRequests().size() + " request(s)");
        billingServer.stop();
        System.out.println("Back-end server received " + backEndRequests.get() + " request(s)");
        backEnd.stop(0);
    }

    /** The game's frames for the given time, each one the screen drawn. */
    private static void frames(View root, Bitmap[] screen, int millis) throws Exception {
        // Frames come every 45 ms: 100 ms gives 3 draws (t = 0, 45, 90) and 3000 ms gives 67.
        for (int t = 0; t < millis; t += 45) {
            // Sleeping on the test thread lets the game loop run on the main thread in real time
            // between draws.
            SystemClock.sleep(45);
            onMain(() -> {
                if (screen[0] == null) {
                    // Made on the first frame, once the view has its laid-out size, and reused
                    // afterwards so the last frame drawn is the one saved.
                    screen[0] = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(screen[0]));
                return null;
            });
        }
    }
}
