/*
 * Stand-in for the billing SDK's carrier billing owner com.solsatra.a.a.a.wifi.HttpBilling: holds
 * the Wi-Fi toggle fields HttpBillingTask uses and starts it. Settings: billing.server.url (the
 * billing server address; unset: requests fail), billing.wifi.timeout (ms to wait for each Wi-Fi switch).
 */
package com.solsatra.a.a.a.wifi;

public class HttpBilling {

	long wifiToggleStartTime;
	long wifiToggleTimeout = Long.getLong("billing.wifi.timeout", 10000L);
	boolean wifiDisabled;

	private final String serverUrl = System.getProperty("billing.server.url", "");
	private final String accessToken = "";

	public Thread send(String productCode, String orderNumber, String payerId, String sessionId, String deviceId,
			String countryCode, String callbackUrl) {
		Thread task = new HttpBillingTask(this, serverUrl, accessToken, productCode, orderNumber, payerId, sessionId,
				deviceId, countryCode, callbackUrl);
		task.start();
		return task;
	}
}
