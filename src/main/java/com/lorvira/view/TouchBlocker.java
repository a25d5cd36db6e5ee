/*
 * Consumes every touch event, so the view it is attached to never handles touches itself.
 */
package com.lorvira.view;

import android.view.MotionEvent;
import android.view.View;

class TouchBlocker implements View.OnTouchListener {
    final AdWebView webView;

    TouchBlocker(AdWebView adVideoView) {
        this.webView = adVideoView;
    }

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
            return true;
    }

}
