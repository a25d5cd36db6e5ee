package com.jalbeno.view;

class ListenerNotifier implements Runnable {

	final InterstitialAd ad;
	private final int eventType;
	private final AdError error;

	ListenerNotifier( InterstitialAd ad, int eventType,	AdError error) {
		this.ad = ad;
		this.eventType = eventType;
		this.error = error;
	}

	@Override
	public void run()
	{
		// Unknown event codes do nothing.
		switch ( eventType )
		{
		// loaded
		case 100:
			// The interval counts from when the loaded event is delivered on the UI thread, not
			// from the server response.
			ad.lastLoadTime = System.currentTimeMillis();
			ad.listener.onAdLoaded( ad );
			break;
		// shown
		case 102:
			ad.listener.onAdShown( ad );
			break;
		// request failed
		case 101:
			// Every error is passed on unchanged; the requester never reports a null one.
			switch ( error )
			{
			default:
				ad.listener.onAdRequestFailed( ad, error );
				break;
			}
			break;
		// dismissed
		case 103:
			ad.listener.onAdDismissed( ad );
			break;
		// left application
		case 104:
			ad.listener.onAdLeftApplication( ad );
			break;
		}
	}
}
