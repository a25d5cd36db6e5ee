package com.inmobi.ads.device;

/** Stand-in for the ad SDK's action of an ad: open a page, or a search box ad. */
public enum AdAction {
	AdActionName_Web, AdActionName_Search
}
