package com.adsdk.android.mraid.support;

/** Stand-in for the ad SDK's offset of a close button from the ad's corner. */
public class Offset {
	public int x;
	public int y;
}
