/*
 * Stand-in for the billing SDK's device service com.solsatra.android.iap.util.PhoneDataService. The
 * device is not rebuilt: this keeps the Wi-Fi and mobile-data state in memory, and Wi-Fi switches
 * at once, so the waits in HttpBillingTask end. Mobile data carries traffic only while Wi-Fi is off.
 * It also holds the billing server address and access token that ListSlot sends to.
 */
package com.solsatra.android.iap.util;

public class PhoneDataService {

	private static boolean wifiOn = true;
	private static boolean mobileDataOn = true;

	final String serverUrl;
	final String accessToken;

	public PhoneDataService(String serverUrl, String accessToken) {
		this.serverUrl = serverUrl;
		this.accessToken = accessToken;
	}

	/** The device's state: whether Wi-Fi is on and whether the SIM has mobile data. */
	public static synchronized void setDeviceState(boolean wifi, boolean mobileData) {
		wifiOn = wifi;
		mobileDataOn = mobileData;
	}

	public static synchronized boolean isWifiConnected() {
		return wifiOn;
	}

	/** The device has no carrier proxy set up. */
	public String getNetworkInfo() {
		return "";
	}

	public void disableWifi() {
		synchronized (PhoneDataService.class) {
			wifiOn = false;
		}
	}

	public void enableWifi() {
		synchronized (PhoneDataService.class) {
			wifiOn = true;
		}
	}

	public boolean isWifiEnabled() {
		return isWifiConnected();
	}

	public boolean isWifiDisabled() {
		return !isWifiConnected();
	}

	public boolean isMobileDataConnected() {
		synchronized (PhoneDataService.class) {
			return mobileDataOn && !wifiOn;
		}
	}
}
