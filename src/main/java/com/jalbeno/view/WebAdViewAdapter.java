/*
 * Answers the ad web views' capability queries by refusing every one and ignores messages meant
 * for the page. Some queries also raise a listener event: a resize reports leaving the application
 * (104), video and location report a click (103), and storing a picture or creating a calendar
 * event report a dismissal (102).
 */
package com.jalbeno.view;

import com.lorvira.view.WebViewCallbacks;

class WebAdViewAdapter implements WebViewCallbacks {
    final BannerAdView adView;

    WebAdViewAdapter(BannerAdView v) {
        adView = v;
    }

    @Override
    public void sendToPage(String js) {
    }

    @Override
    public boolean canClose() {
        return false;
    }

    @Override
    public boolean canExpand() {
        return false;
    }

    @Override
    public boolean canResize() {
        adView.notifyAdEvent(104, null);
        return false;
    }

    @Override
    public boolean canPlayVideo() {
        adView.notifyAdEvent(103, null);
        return false;
    }

    @Override
    public boolean canStorePicture() {
        adView.notifyAdEvent(102, null);
        return false;
    }

    @Override
    public boolean canOpenUrl() {
        return false;
    }

    @Override
    public boolean canCallPhone() {
        return false;
    }

    @Override
    public boolean canCreateCalendarEvent() {
        adView.notifyAdEvent(102, null);
        return false;
    }

    @Override
    public boolean canUseLocation() {
        adView.notifyAdEvent(103, null);
        return false;
    }

}
