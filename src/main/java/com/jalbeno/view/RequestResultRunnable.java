/*
 * On the UI thread, stores the received ad as the current ad and renders it into the inactive
 * view; a result that is not AdData throws ClassCastException.
 */
package com.jalbeno.view;

import com.inmobi.ads.device.AdData;

class RequestResultRunnable implements Runnable {
    private final Object ad;
    final RequestResultHandler parent;

    RequestResultRunnable(RequestResultHandler p, Object data) {
        parent = p;
        ad = data;
    }

    @Override
    public void run() {
        parent.adView.currentAd = (AdData) ad;
        parent.adView.renderAd(parent.adView.currentAd);
    }
}
