/*
 * Runs on the UI thread with a successful request's response. It stores the response on the ad,
 * creates the ad's web view on first use, and loads the markup into that view.
 */
package com.jalbeno.view;

import com.inmobi.ads.device.AdData;
import com.inmobi.ads.device.AppConfig;
import com.lorvira.view.AdWebView;

class ResponseRunnable implements Runnable {

	final AdCallbackHandler parent;
	private final Object response;
	ResponseRunnable( AdCallbackHandler parent,	Object response){
		this.parent = parent;
		this.response = response;
	}
	
	@Override
	public void run() {
				
				try {
					parent.ad.adResponse = (AdData) this.response;
					if (null == parent.ad.webView) {
						parent.ad.webView = new AdWebView(parent.ad.activity,
								parent.ad.webViewListener, true,
								false);
					}
					parent.ad.loadAdHtml(parent.ad.adResponse);
				} catch (Exception e) {
					if (AppConfig.DEBUG) {
					}
					parent.ad.state = InterstitialState.INIT;
					// 101: the ad request failed
					parent.ad
							.notifyListener(
									101,
									AdError.INTERNAL_ERROR);
				}
		

	}
}
