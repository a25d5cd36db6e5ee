/*
 * Finishes each half of the two-step ad transition. When the in animation ends, it puts the
 * freshly loaded render target on screen, as showAdView does, and starts the out animation. When
 * any other animation ends, it flips the active view, clears the request flag and resets the
 * overlay. The request flag therefore stays set for the whole transition, so loadAd reports a
 * download in progress until the out animation finishes.
 */
package com.jalbeno.view;

import android.view.animation.Animation;

import com.inmobi.ads.device.AdAction;
import com.inmobi.ads.device.AdContentType;

class AnimationEndListener implements Animation.AnimationListener {
    final BannerAdView adView;

    AnimationEndListener(BannerAdView v) {
        adView = v;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        try {
            if (animation.equals(adView.getInAnimation())) {
                // In animation ended: swap the views and start the out animation.
                adView.removeAllViews();
                if (adView.isPrimaryActive()) {
                    adView.addView(adView.primaryAdView);
                    if (adView.currentAd != null
                            && adView.currentAd.getAdAction() == AdAction.AdActionName_Search) {
                        adView.primaryAdView.requestFocusFromTouch();
                    }
                } else {
                    adView.addView(adView.secondaryAdView);
                    if (adView.currentAd != null
                            && adView.currentAd.getAdAction() == AdAction.AdActionName_Search) {
                        adView.secondaryAdView.requestFocusFromTouch();
                    }
                }
                // The overlay goes on top only for ads that are neither rich media nor search, so
                // those ads get touches directly.
                if (adView.currentAd != null
                        && adView.currentAd.getContentType() != AdContentType.RICH_MEDIA
                        && adView.currentAd.getAdAction() != AdAction.AdActionName_Search) {
                    adView.addView(adView.touchOverlay);
                }
                adView.startAnimation(adView.getOutAnimation());
            } else {
                // Out animation ended.
                adView.setActiveAdView(!adView.isPrimaryActive());
                adView.setRequestInProgress(false);
                adView.hideTouchOverlay();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
