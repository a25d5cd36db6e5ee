/*
 * Handles touches on the ad web views and on the transparent overlay above them: a touch on either
 * web view only requests focus, while on the overlay a press dims the ad and a release starts the
 * click fetch.
 */
package com.jalbeno.view;

import android.view.MotionEvent;
import android.view.View;

class AdTouchListener implements View.OnTouchListener {
    final BannerAdView adView;

    AdTouchListener(BannerAdView v) {
        adView = v;
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        if (adView.primaryAdView != null && view.equals(adView.primaryAdView)) {
            view.requestFocusFromTouch();
        } else if (adView.secondaryAdView != null && view.equals(adView.secondaryAdView)) {
            view.requestFocusFromTouch();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            adView.hideTouchOverlay();
            adView.fetchAd();
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // There is no press feedback while a click or expansion is under way, while a request
            // is loading, or when no ad is shown; for example, with currentAd null the overlay
            // stays clear.
            if (adView.isAdBusy() || adView.isRequestInProgress() || adView.currentAd == null) {
                adView.hideTouchOverlay();
            } else {
                adView.showTouchOverlay();
            }
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            adView.hideTouchOverlay();
        } else if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            adView.hideTouchOverlay();
        }
        // dont propagate touch events
        return true;
    }
}
