/*
 * Hooks JavaScript alerts for the ad web view but declines to consume them, so each alert falls
 * through to the WebView's default handling.
 */
package com.lorvira.view;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class JsAlertChromeClient extends WebChromeClient {
    final AdWebView webView;

    JsAlertChromeClient(final AdWebView webView) {
        super();
        this.webView = webView;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append("IMWebView-> onJsAlert, ").append(message);
        return false; // false leaves the alert to the WebView's default handling
    }
}
