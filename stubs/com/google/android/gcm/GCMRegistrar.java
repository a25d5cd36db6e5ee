// Stand-in for the push client library's GCMRegistrar (the library is not served). It registers the
// device with the push server stand-in (com.solsatra.stub.push.PushServer) at the address in the
// system property "gcm.server", stores the registration id, and then fetches the messages the server
// holds for it, handing each to the app's <package>.GCMIntentService on the main thread. Fetching
// stops when the server can't be reached or the device registers again.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class GCMRegistrar {
    private static volatile int generation;

    private GCMRegistrar() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    /** The stored registration id, "" when there is none. */
    public static String getRegistrationId(Context context) {
        // This stub returns the stored id as it is; the library's getRegistrationId also gives ""
        // once the app's version code differs from the one stored at registration.
        return preferences(context).getString("regId", "");
    }

    /** Whether this device holds a registration id (the server registered it). */
    public static boolean R(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** checkDevice: push needs API level 8. */
    public static void K(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** checkManifest: the app must declare its C2D_MESSAGE permission. */
    public static void L(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /** Registers in the background; the result reaches GCMIntentService (b, or e/d on failure). */
    public static void register(final Context context, final String... senderIds) {
        final Context app = context.getApplicationContext();
        final int current = ++generation;
        Thread thread = new Thread("GCMRegistrar") {
            @Override
            public void run() {
                // The library sends a registration intent to the Google Services Framework; this
                // stub instead calls the HTTP server in the system property gcm.server and keeps
                // polling it here.
                String server = System.getProperty("gcm.server");
                String id;
                try {
                    id = request(server + "/gcm/register", "app=" + URLEncoder.encode(app.getPackageName(), "UTF-8")
                            + "&sender=" + URLEncoder.encode(senderIds.length > 0 ? senderIds[0] : "", "UTF-8"));
                } catch (IOException e) {
                    deliver(app, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
                    return;
                }
                preferences(app).edit().putString("regId", id).commit();
                deliver(app, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", id));
                try {
                    while (current == generation) {
                        String data = request(server + "/gcm/receive?id=" + URLEncoder.encode(id, "UTF-8"), null);
                        if (data.length() > 0) {
                            deliver(app, new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("data", data));
                        }
                    }
                } catch (IOException serverGone) {
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** GET, or POST with the given form body; the response text. */
    static String request(String address, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (form != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            text.write(buffer, 0, n);
        }
        in.close();
        return text.toString("UTF-8");
    }

    private static void deliver(final Context context, final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The library starts GCMIntentService as a service; here the class is created
                    // by reflection and handle is called on the main thread, so no service
                    // lifecycle method runs.
                    GCMBaseIntentService service = (GCMBaseIntentService) Class.forName(context.getPackageName() + ".GCMIntentService").newInstance();
                    service.handle(context, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("No " + context.getPackageName() + ".GCMIntentService", e);
                }
            }
        });
    }
}
