/*
 * Timer task that stops an AdWebView load whose progress stalls. Each tick moves to the main
 * thread and cancels at 100; after three unchanged readings it calls stopLoading and cancels.
 */
package com.lorvira.view;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

class ProgressWatchdog extends TimerTask {
    final AdWebView webView;

    int lastProgress = 0;
    int stuckCount = 0;

    ProgressWatchdog(AdWebView adWebView) {
        super();
        this.webView = adWebView;
    }

    @Override
    public void run() {
        // WebView methods must be called on the UI thread, so the timer's call is posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this);
            return;
        }
        int currentProgress = webView.getProgress();

        if (currentProgress == 100) {
            cancel();
        } else {
            // stuckCount is never reset, so the three unchanged readings need not be in a row.
            // lastProgress starts at 0, so a load stuck at 0 counts from the first tick.
            if (lastProgress == currentProgress) {
                stuckCount++;
                if (stuckCount == 3) {
                    try {
                        webView.stopLoading();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cancel();
                }
            }
        }
        lastProgress = currentProgress;
    }
}
