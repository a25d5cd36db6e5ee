/*
 * Receives AdRequester's result: an ad is handed to the UI thread for rendering, a failure is
 * reported as error action 101 and clears the request flag, and any other code is ignored.
 */
package com.jalbeno.view;

import com.c.a.b.loader.ResponseListener;

class RequestResultHandler implements ResponseListener {
    final BannerAdView adView;

    RequestResultHandler(BannerAdView v) {
        adView = v;
    }

    @Override
    public void onResult(final int callbackCode, final Object adResp) {
        // 0: ad received, 1: request failed
        if (callbackCode == 0) {
            adView.activity.runOnUiThread(new RequestResultRunnable(this, adResp));
        } else if (callbackCode == 1) {
            adView.notifyAdEvent(101, (AdError) adResp);
            adView.setRequestInProgress(false);
        }
    }
}
