/*
 * Static helpers for ad-request identity: a fixed URL version, a pattern check on app ids, and
 * SHA-1 hex digests. buildUidHash takes hashId's output as input, joins it with the random value
 * and, optionally, the demographic key using '-', and hashes the result.
 */
package com.jalbeno.view.internal.util.common;

import com.jalbeno.view.AdRequest;

import java.security.MessageDigest;

/**
 * Ids and digests for ad requests: the version in the ad base address, the check of an app or
 * site id, the digest of the device id and the user digest built from it.
 */
public final class Hasher {
	private static final int URL_VERSION = 1;

	private Hasher() {
	}

	public static int getUrlVersion() {
		return URL_VERSION;
	}

	/** True when the app or site id may be asked for ads: letters, digits, '-' and '_' only. */
	public static boolean isValidAppId(String appId) {
		// matches requires the whole id to fit the pattern, so a single space or dot anywhere
		// rejects it.
		return appId != null && appId.matches("[0-9A-Za-z_-]+");
	}

	/** The SHA-1 hex digest of the device id, or null without one. */
	public static String hashId(String androidId) {
		return androidId == null ? null : digest(androidId);
	}

	/** The digest of the id digest and the request's random number, with the user's demographic key if asked. */
	public static String buildUidHash(AdRequest request, String idHash, String random, boolean withUserKey) {
		// With withUserKey false or no request, the key part is empty and the hashed text is
		// idHash-random. A null idHash enters as the text "null" through string concatenation.
		String key = withUserKey && request != null ? "-" + request.getDemographicKey() : "";
		return digest(idHash + "-" + random + key);
	}

	private static String digest(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each byte formatted with %02x gives exactly two lowercase digits, negative bytes
			// included, so a SHA-1 digest is always 40 characters. A failure to get SHA-1 or UTF-8
			// returns null.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
