package com.jalbeno.view;

/*
 * These event listeners listen for any transition between loading an ad,
 * showing an ad, failing to show an ad, dismissing an ad, leaving the app. 
 */

public interface InterstitialListener {
	/*
	 * onAdRequestFailed Called when the ad fails to load.
	 */


	void onAdRequestFailed( InterstitialAd ad, AdError error );

	/*
	 * onAdLoaded Called when a new ad is loaded and ready to be displayed.
	 */
	void onAdLoaded( InterstitialAd ad );

	/*
	 * onAdShown Called when ad was successfully shown.
	 */
	void onAdShown( InterstitialAd ad );

	/*
	 * onAdDismissed Called when an ad is dismissed.
	 */

	void onAdDismissed( InterstitialAd ad );

	/*
	 * onAdLeftApplication. Called when an ad causes the user to leave the application.
	 */

	void onAdLeftApplication( InterstitialAd ad );
}
