/*
 * Receives the result of an interstitial ad request: status 0 hands the response to a
 * ResponseRunnable on the activity's UI thread, and status 1 resets the ad to INIT and reports the
 * failure with the error carried in the data.
 */
package com.jalbeno.view;

import com.inmobi.ads.device.AppConfig;
import com.c.a.b.loader.ResponseListener;

class AdCallbackHandler implements ResponseListener {

	final InterstitialAd ad;

	AdCallbackHandler( InterstitialAd ad)
	{
		this.ad = ad;
	}

	@Override
	public void onResult( int status, Object data )
	{
		if ( AppConfig.DEBUG )
		{
			String message = ">>> Got HTTP REQUEST callback. Status: " + status + " ,data=" + data;
		}

		if ( status == 0 )
		{

			ad.activity.runOnUiThread( new ResponseRunnable( this, data ) );

		} else if ( status == 1 )
		{
			ad.state = InterstitialState.INIT;
			// 101: the ad request failed
			ad.notifyListener( 101, (AdError) data );
		}
	}
}
