package com.jalbeno.view;

import android.os.Handler;
import android.os.Message;

class AdMessageHandler extends Handler {

	final InterstitialAd ad;

	AdMessageHandler( InterstitialAd ad ) {
		this.ad = ad;
	}

	@Override
	public void handleMessage( Message msg )
	{
		switch ( msg.what )
		{
		// ad ready: notify that the ad was loaded (100)
		case 303:
			// Only READY allows show() to display the ad.
			ad.state = InterstitialState.READY;
			ad.notifyListener( 100, null );
			break;
		// ad closed: notify that the ad was dismissed (103)
		case 304:
			// INIT lets a new request through once the interval allows it.
			ad.state = InterstitialState.INIT;
			ad.notifyListener( 103, null );
			// The web view is dropped, so the next response builds a new one.
			ad.webView = null;
			break;
		default:
			break;
		}
	}
}
