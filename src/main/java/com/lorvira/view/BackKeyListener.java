/*
 * Intercepts key events on a view. A back-key press marks the web view's current player as
 * dismissable and consumes the event.
 */
package com.lorvira.view;

import android.view.KeyEvent;
import android.view.View;
import com.inmobi.ads.device.AppConfig;

class BackKeyListener implements View.OnKeyListener {
    final AdWebView webView;

    BackKeyListener(final AdWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onKey(View v, final int keyCode, final KeyEvent event) {
        boolean dContext = false;

        // Only the ACTION_DOWN half of a back press is consumed. The matching ACTION_UP and every
        // other key return false and propagate.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (AppConfig.DEBUG) {
            }

            webView.currentPlayer.setDismissable(true);
            dContext = true;
        }
        return dContext;
    }
}
