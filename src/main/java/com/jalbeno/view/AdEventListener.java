/*
 * Answers the web view's capability queries for an interstitial with false every time; several
 * queries also report an event to the ad's listener, and canCreateCalendarEvent marks the ad
 * ACTIVE before reporting it shown.
 */
package com.jalbeno.view;

import com.lorvira.view.WebViewCallbacks;

class AdEventListener implements WebViewCallbacks {


	final InterstitialAd ad;

	/**
	 * AdEventListener constructor
	 * 
	 * @param ad
	 */
	AdEventListener( InterstitialAd ad )
	{
		this.ad = ad;
	}

	@Override
	public void sendToPage( String url )
	{

	}

	@Override
	public boolean canClose()
	{
		return false;
	}

	@Override
	public boolean canExpand()
	{
		return false;
	}

	@Override
	public boolean canPlayVideo()
	{
		// 103: dismissed
		ad.notifyListener( 103, null );
		return false;
	}

	@Override
	public boolean canResize()
	{
		// 104: left application
		ad.notifyListener( 104, null );
		return false;
	}

	@Override
	public boolean canStorePicture()
	{
		// 102: shown
		ad.notifyListener( 102, null );
		return false;
	}

	@Override
	public boolean canCreateCalendarEvent()
	{
		// While the state is ACTIVE, requestAd rejects new requests with INVALID_REQUEST.
		ad.state = InterstitialState.ACTIVE;
		// 102: shown
		ad.notifyListener( 102, null );
		return false;
	}

	@Override
	public boolean canOpenUrl()
	{
		return false;
	}

	@Override
	public boolean canUseLocation()
	{
		return false;
	}

	@Override
	public boolean canCallPhone()
	{
		return false;
	}
}
