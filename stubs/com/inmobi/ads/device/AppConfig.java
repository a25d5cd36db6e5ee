package com.inmobi.ads.device;

/**
 * Stand-in for the ad SDK's build settings (the SDK itself is not rebuilt). The ad server, click
 * and campaign-ping addresses are one setting, the system property "ad.server", which points at
 * the ad-server stand-in (stubs/adserver) on this machine.
 */
public final class AppConfig {
	public static final boolean DEBUG = false;

	public static String getServerUrl() {
		return System.getProperty("ad.server", "http://127.0.0.1:8087/");
	}
}
