/*
 * Handles hardware key events for an AdWebView: pressing Back dismisses the view's close handler
 * and reports the key as handled.
 */
package com.lorvira.view;

import android.view.KeyEvent;
import android.view.View;
import com.inmobi.ads.device.AppConfig;

class BackKeyListener2 implements View.OnKeyListener {
    final AdWebView webView;

    BackKeyListener2(AdWebView adWebView) {
        webView = adWebView;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean processed = false;

        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            // Only the down event dismisses, so the matching up event returns false and is not
            // consumed here.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (AppConfig.DEBUG) {

                }
                webView.closeHandler.dismiss(true);
                processed = true;
            }
        }

        return processed;
    }
}
