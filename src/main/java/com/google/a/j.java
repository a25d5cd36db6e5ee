/*
 * Wraps a helper object built in the constructor and hands listener registration, readiness checks
 * and stop requests to it. show acts only when qi reports ready; otherwise it logs a message and
 * does nothing else.
 */
package com.google.a;

import android.app.Activity;

public class j implements a_2 {
    private unnamed.j avZ;

    public j(Activity activity, String adUnitId) {
        this(activity, adUnitId, false);
    }

    public j(Activity activity, String adUnitId, boolean isTestAd) {
        // The wrapper passes itself to the helper, and the third argument is always null here.
        this.avZ = new unnamed.j(activity, this, null, adUnitId, isTestAd);
    }

    @Override
    public void a(c listener) {
        // The names cross: a forwards to the helper's b, and b forwards to its a.
        this.avZ.b(listener);
    }

    @Override
    public void b(d listener) {
        this.avZ.a(listener);
    }

    @Override
    public boolean qi() {
        return this.avZ.ue();
    }

    public void show() {
        // When ready, up, ul and then b.a run in that order; when not ready, none of them run.
        if (qi()) {
            this.avZ.up();
            this.avZ.ul();
            b.a(this.avZ, new unnamed.k("interstitial"));
            return;
        }
        com.google.a.a.d.cy("Cannot show interstitial because it is not loaded and ready.");
    }

    @Override
    public void stopLoading() {
        this.avZ.uq();
    }
}
