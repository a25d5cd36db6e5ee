/*
 * Touch listener that consumes every touch event by returning true, keeping the view's own
 * onTouchEvent from running.
 */
package com.lorvira.view;

import android.view.MotionEvent;
import android.view.View;

class TouchSwallower implements View.OnTouchListener {
    final AdWebView webView;

    TouchSwallower(AdWebView adWebView) {
        super();
        this.webView = adWebView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
