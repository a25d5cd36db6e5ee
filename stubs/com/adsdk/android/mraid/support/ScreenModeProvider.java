package com.adsdk.android.mraid.support;

/** Stand-in for the ad SDK's query whether an ad overlay is shown full screen. */
public interface ScreenModeProvider {
	boolean isFullScreen();
}
