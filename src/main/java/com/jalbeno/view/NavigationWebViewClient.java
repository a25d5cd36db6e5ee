/*
 * Keeps the browser's next arrow in step with the web view's history. Each page start shows the
 * inactive image, and each finished page shows the active image only when the view can go forward.
 */
package com.jalbeno.view;

import android.graphics.Bitmap;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvira.view.AdWebView;

/*
 * Updates the next arrow image while pages load and syncs cookies when a page is finished
 */
class NavigationWebViewClient extends WebViewClient {

	final Actor2 browser;

	NavigationWebViewClient( Actor2 browser )
	{ 
		this.browser = browser;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// nextArrow can be null, and then both callbacks skip the image update; cookies are still
		// synced.
		if (browser.nextArrow != null) {
			if (view.canGoForward()) {
				browser.nextArrow.setImageBitmap(AdWebView.loadAssetBitmap("assets/next_arrow_active.png"));
			} else {
				browser.nextArrow.setImageBitmap(AdWebView.loadAssetBitmap("assets/next_arrow_inactive.png"));
			}
		}
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (browser.nextArrow != null) {
			browser.nextArrow.setImageBitmap(AdWebView.loadAssetBitmap("assets/next_arrow_inactive.png"));
		}
	}
}
