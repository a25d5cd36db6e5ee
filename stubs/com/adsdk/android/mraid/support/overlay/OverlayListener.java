package com.adsdk.android.mraid.support.overlay;

/** Stand-in for the ad SDK's listener of the close-button overlay of an expanded ad. */
public interface OverlayListener {
	void onCreated(OverlayAd ad);

	void onDismissed(OverlayAd ad);

	void removeFromParent(OverlayAd ad);
}
