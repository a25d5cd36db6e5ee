package com.inmobi.ads.device;

/** Stand-in for the ad SDK's state of an MRAID video or audio player. */
public enum PlayerState {
	INIT, PLAYING, PAUSED, RELEASED
}
