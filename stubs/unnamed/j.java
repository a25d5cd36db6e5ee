package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.google.a.a_2;
import com.google.a.c;
import com.google.a.d;
import com.google.a.g;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the ad SDK's interstitial controller (an ad service, not rebuilt here). On creation
 * it fetches the ad markup for its unit from the ad server named by the system property
 * "ads.server" (nothing is fetched without it); shown, it puts the markup full screen in a dialog.
 */
public class j {
    final Activity activity;
    final String adUnitId;
    private volatile String markup;
    private volatile boolean shown;
    private volatile boolean stopped;
    private Thread loader;
    private Dialog dialog;
    public String reported;
    c adListener;
    d appEventListener;

    public j(Activity activity, a_2 ad, g size, String adUnitId, boolean isTestAd) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        final String server = System.getProperty("ads.server");
        if (server != null) {
            loader = new Thread() {
                public void run() {
                    String fetched = fetch(server + "/interstitial?unit=" + adUnitId);
                    if (!stopped) {
                        markup = fetched;
                    }
                }
            };
            loader.start();
        }
    }

    static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public void b(c listener) {
        adListener = listener;
    }

    public void a(d listener) {
        appEventListener = listener;
    }

    /** Loaded and not yet shown. */
    public boolean ue() {
        return markup != null && !shown;
    }

    /** Puts the ad full screen. */
    public void up() {
        final String html = markup;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
                WebView view = new WebView(activity);
                view.loadData(html, "text/html", "UTF-8");
                dialog.setContentView(view);
                dialog.show();
            }
        });
    }

    /** Marks the loaded ad as used. */
    public void ul() {
        shown = true;
    }

    /** Stops a load under way. */
    public void uq() {
        stopped = true;
        if (loader != null) {
            loader.interrupt();
        }
    }
}
