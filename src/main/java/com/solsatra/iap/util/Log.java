/*
 * Static logging calls that write nothing but still call toString on the message, so a null
 * message throws NullPointerException.
 */
package com.solsatra.iap.util;

// Output is stripped; each method only evaluates the message.
public final class Log {

	public static void logInfo(String tag, Object message) {
		message.toString();
	}

	public static void logError(String tag, Object message) {
		message.toString();
	}

	/**
	 * Goes through logError under the tag "EXCEPTION".
	 */
	public static void logException(Exception e) {
		logError("EXCEPTION", e);
	}

	public static void logWarn(String tag, Object message) {
		message.toString();
	}

	public static void logDebug(String tag, Object message) {
		message.toString();
	}

}
