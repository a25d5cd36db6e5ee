/*
 * Callbacks a web view uses to send an event string to the page and to query each boolean
 * capability.
 */
package com.lorvira.view;

public interface WebViewCallbacks {
    void sendToPage(String event);

    boolean canClose();

    boolean canExpand();

    boolean canResize();

    boolean canPlayVideo();

    boolean canStorePicture();

    boolean canOpenUrl();

    boolean canCallPhone();

    boolean canCreateCalendarEvent();

    boolean canUseLocation();
}
