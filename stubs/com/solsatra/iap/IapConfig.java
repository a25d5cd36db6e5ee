/*
 * Stand-in for the billing SDK's settings interface com.solsatra.iap.IapConfig: only the record
 * keys SmsPrefs stores its billing values under (RMS_KEYS[0..12]).
 */
package com.solsatra.iap;

public interface IapConfig {

	String[] RMS_KEYS = {
		"iap_key_0", "iap_key_1", "iap_key_2", "iap_key_3", "iap_key_4", "iap_key_5", "iap_key_6",
		"iap_key_7", "iap_key_8", "iap_key_9", "iap_key_10", "iap_key_11", "iap_key_12"
	};
}
