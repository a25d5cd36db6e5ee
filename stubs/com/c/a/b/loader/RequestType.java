package com.c.a.b.loader;

/** Stand-in for the ad SDK's kind of ad request. */
public enum RequestType {
	AdRequest, AdRequest_Interstitial
}
