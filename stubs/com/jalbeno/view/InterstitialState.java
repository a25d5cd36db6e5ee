package com.jalbeno.view;

/** Stand-in for the ad SDK's states of an interstitial ad. */
public enum InterstitialState {
	INIT, LOADING, READY, ACTIVE
}
