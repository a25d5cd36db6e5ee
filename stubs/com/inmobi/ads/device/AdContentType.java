package com.inmobi.ads.device;

/** Stand-in for the ad SDK's kind of ad markup. */
public enum AdContentType {
	NONE, TEXT, RICH_MEDIA
}
