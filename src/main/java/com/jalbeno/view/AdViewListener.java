package com.jalbeno.view;

/*
 * These event listeners listen for any transition between loading an ad, showing an ad, failing to show an ad, expanding, collapsing an ad, clicking of an ad.  
 */

public interface AdViewListener {
	/*
	 * onAdReady - Called when the ad is ready to be shown.
	 */
	public void onAdReady( BannerAdView adView );

	/*
	 * onAdError Called when the ad failed to load
	 */

	public void onAdError( BannerAdView adView, AdError error );

	/*
	 * onAdExpanded Called when the ad expands
	 */

	public void onAdExpanded( BannerAdView adView );

	/*
	 * onAdCollapsed Called when the expanded ad is collapsed
	 */

	public void onAdCollapsed( BannerAdView adView );

	/*
	 * onAdClicked Called when the user clicks on an ad.
	 */

	public void onAdClicked( BannerAdView adView );
	/*
	 * onAdDismissed Called when the screen an ad click opened is closed.
	 */
	public void onAdDismissed( BannerAdView adView );
	/*
	 * onLeaveApplication Called when an ad click leaves the application.
	 */
	public void onLeaveApplication( BannerAdView adView );
}
