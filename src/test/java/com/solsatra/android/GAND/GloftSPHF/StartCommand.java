package com.solsatra.android.GAND.GloftSPHF;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import tracking.TrackingServer;
import com.solsatra.stub.push.PushServer;
import com.solsatra.android.iap.util.BillingServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts Start on a display of the given size, follows the activity it
 * starts, plays the given input, writes the screen to a PNG and prints what happened.
 * Settings (system properties): size (WxH, default 480x320), input (comma-separated steps:
 * key:CODE, touch:X:Y, wait:MS; default wait:3000), png (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {

    @Test
    public void run() throws Exception {
        // The servers the program talks to are the stand-ins, on this machine.
        TrackingServer trackingServer = TrackingServer.start(0);
        System.setProperty("tracking.server.url", trackingServer.configUrl());
        // The push server stand-in; start() points the push settings (push.server, gcm.server) at it.
        new PushServer().start();
        BillingServer billingServer = new BillingServer();
        System.setProperty("billing.server.url", billingServer.getUrl());
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String[] size = System.getProperty("size", "480x320").split("x");
        RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp-land-mdpi");
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        Intent intent = shadowOf(start).getNextStartedActivity();
        System.out.println("Start launched: " + intent);
        if (intent == null) {
            return;
        }
        Class<?> game;
        try {
            game = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException notBuilt) {
            System.out.println("The size activity is not in the build.");
            return;
        }
        Activity activity = Robolectric.buildActivity(game.asSubclass(Activity.class), intent).setup().get();
        System.out.println("Started " + activity.getClass().getName());
        for (String step : System.getProperty("input", "wait:3000").split(",")) {
            String[] part = step.trim().split(":");
            if (part[0].equals("key")) {
                int code = Integer.parseInt(part[1]);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                run(100);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (part[0].equals("touch")) {
                View view = activity.getWindow().getDecorView();
                float x = Float.parseFloat(part[1]), y = Float.parseFloat(part[2]);
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                run(100);
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
            }
            run(part[0].equals("wait") ? Integer.parseInt(part[1]) : 300);
            System.out.println("After " + step + ": finishing=" + activity.isFinishing());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
        System.out.println("Tracking server received " + trackingServer.messages().size() + " message(s)");
        trackingServer.stop();
        System.out.println("Billing server received " + billingServer.getRequests().size() + " request(s)");
        billingServer.stop();
    }

    /** Lets the main looper run for the given time, frame by frame. */
    private static void run(int millis) {
        for (int t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
