/*
 * Handles a click on the close control by setting the shared AdWebView.closedByUser flag before
 * closing the web view.
 */
package com.lorvira.view;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final AdWebView webView;

    CloseClickListener(AdWebView adWebView) {
        webView = adWebView;
    }

    @Override
    public void onClick(View view) {
        AdWebView.closedByUser = true;
        webView.close();
    }
}
