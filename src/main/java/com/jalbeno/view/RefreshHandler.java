/*
 * Runs BannerAdView's message-driven steps on the thread that created the view: the
 * self-rescheduling refresh, the swap after an ad page loads, and click results that become
 * listener actions.
 */
package com.jalbeno.view;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
    final BannerAdView adView;

    RefreshHandler(BannerAdView v) {
        super();
        adView = v;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 100:
            // periodic refresh
            if (adView.refreshInterval != -1) {
                if (adView.activity.hasWindowFocus()) {
                    adView.loadAd();
                }
                sendEmptyMessageDelayed(100, adView.refreshInterval * 1000);
            }
            break;
        case 102: {
            adView.setClickInProgress(false);
        }
            break;
        case 103:
            adView.fetchAd();
            break;
        case 104:
            // Messages 104, 105 and 106 become listener actions 103 (clicked), 102 (dismissed) and
            // 104 (leaving the application).
            adView.notifyAdEvent(103, null);
            break;
        case 105:
            adView.notifyAdEvent(102, null);
            break;
        case 106:
            adView.notifyAdEvent(104, null);
            break;
        case 101: {
            // ad page finished loading
            if (adView.firstLoad) {
                adView.showAdView();
                adView.firstLoad = false;
            } else {
                if (adView.transitionType == TransitionType.ANIMATION_OFF) {
                    adView.showAdView();
                } else {
                    adView.transitionAnimator.playTransition(adView.transitionType);
                }
            }
            // The time is recorded for canLoadAd's 20 second throttle before the ready event goes
            // out.
            adView.lastRefreshTime = System.currentTimeMillis();
            adView.notifyAdEvent(100, null);
            break;
        }
        default:
            break;
        }
    }
}
