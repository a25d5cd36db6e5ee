/*
 * Touch listener that returns true for every event, so the view it is attached to never runs its
 * own touch handling.
 */
package com.lorvira.view;

import android.view.MotionEvent;
import android.view.View;

class TouchConsumer implements View.OnTouchListener {
    final AdWebView webView;

    TouchConsumer(AdWebView adWebView) {
        super();
        this.webView = adWebView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
