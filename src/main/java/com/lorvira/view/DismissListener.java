/*
 * Listens for overlay lifecycle events and, when an overlay is dismissed, detaches it from the
 * view tree. The full-screen state from the given ScreenModeProvider decides which view is
 * removed, and creation needs no work.
 */
package com.lorvira.view;

import android.view.View;
import android.view.ViewGroup;
import com.inmobi.ads.device.AppConfig;
import com.adsdk.android.mraid.support.ScreenModeProvider;
import com.adsdk.android.mraid.support.overlay.OverlayAd;
import com.adsdk.android.mraid.support.overlay.OverlayListener;

class DismissListener implements OverlayListener {
    final AdWebView webView;
    private final ScreenModeProvider screenState;

    DismissListener(AdWebView adWebView, ScreenModeProvider screenState) {
        this.webView = adWebView;
        this.screenState = screenState;
    }

    @Override
    public void onCreated(OverlayAd ad) {
    }

    @Override
    public void onDismissed(OverlayAd ad) {
        removeFromParent(ad);
    }

    @Override
    public void removeFromParent(OverlayAd overlayAd) {
        try {
            ViewGroup vg;
            // In full-screen mode the overlay's content view is detached from its parent;
            // otherwise the overlay itself is. A missing parent is skipped, and any exception,
            // such as a failed cast, is swallowed.
            if (this.screenState.isFullScreen()) {
                View v = overlayAd.getContentView();
                vg = (ViewGroup) v.getParent();
                if (null != vg) {
                    vg.removeView(v);
                }
            } else {
                vg = (ViewGroup) overlayAd.getParent();
                if (null != vg) {
                    vg.removeView(overlayAd);
                }
            }
        } catch (Exception e) {
            if (AppConfig.DEBUG) {

            }
        }
    }
}
