/*
 * Delivers one ad event to the view's AdViewListener, run on the UI thread by
 * BannerAdView.notifyAdEvent: the action number picks the callback (100 ready, 101 error, 102
 * dismissed, 103 clicked, 104 leaving the application), and the error is passed on only for 101.
 */
package com.jalbeno.view;

class AdEventDispatcher implements Runnable {
    private final int action;
    private final AdError error;
    final BannerAdView adView;

    AdEventDispatcher(BannerAdView v, int act, AdError err) {
        adView = v;
        action = act;
        error = err;
    }

    @Override
    public void run() {
        try {
            switch (action) {
            case 100:
                adView.adListener.onAdReady(adView);
                break;
            case 101:
                // Every AdError value reaches onAdError the same way; a null error throws here,
                // and the catch below swallows it along with any exception from the listener.
                switch (error) {
                case INVALID_REQUEST:
                case AD_DOWNLOAD_IN_PROGRESS:
                case AD_CLICK_IN_PROGRESS:
                case NETWORK_ERROR:
                case INTERNAL_ERROR:
                case NO_FILL:
                default:
                    adView.adListener.onAdError(adView, error);
                    break;
                }
                break;
            case 102:
                adView.adListener.onAdDismissed(adView);
                break;
            case 103:
                adView.adListener.onAdClicked(adView);
                break;
            case 104:
                adView.adListener.onLeaveApplication(adView);
                break;
            default:
                break;
            }
        } catch (Exception e) {
        }
    }
}
