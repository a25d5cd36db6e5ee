/*
 * Gesture listener that reports every scroll as handled by returning true; other gestures keep
 * SimpleOnGestureListener's default behaviour.
 */
package com.lorvira.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

class ScrollSwallowingListener extends GestureDetector.SimpleOnGestureListener {
    final AdWebView webView;

    ScrollSwallowingListener(AdWebView adWebView) {
        super();
        this.webView = adWebView;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return true;
    }
}
