package com.jalbeno.view;

/** Stand-in for the ad SDK's reasons an ad request or load fails. */
public enum AdError {
	INVALID_REQUEST, AD_DOWNLOAD_IN_PROGRESS, AD_CLICK_IN_PROGRESS, NETWORK_ERROR, INTERNAL_ERROR, NO_FILL
}
