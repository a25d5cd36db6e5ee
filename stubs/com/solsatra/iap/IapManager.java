/*
 * Stand-in for the billing SDK's purchase hub com.solsatra.iap.IapManager (the billing service is
 * not rebuilt). It holds only the members the game (GLLib) and the billing parts call. It answers
 * UNPAID: a purchase does not complete and nothing is owned, unless a completed purchase is reported
 * to it through setResult(RESULT_DONE) while that purchase is pending.
 */
package com.solsatra.iap;

import java.util.HashSet;
import java.util.Set;

public final class IapManager {

	public static final int STATE_OFF = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_BUSY = 2;

	public static final int RESULT_NONE = 0;
	/** Failed or cancelled, as the billing parts report it. */
	public static final int RESULT_FAILED = 3;
	/** Billing done, as HttpBillingTask reports it. */
	public static final int RESULT_DONE = 7;

	/** No billing answer: the purchase was not paid. */
	public static final int ERROR_UNPAID = -3;

	private static int state = STATE_OFF;
	private static int result = RESULT_NONE;
	private static int errorCode = 0;
	private static int pendingItem = -1;
	private static final Set<Integer> bought = new HashSet<Integer>();

	private IapManager() {
	}

	public static synchronized void init(String config) {
		state = STATE_READY;
		result = RESULT_NONE;
		errorCode = 0;
		pendingItem = -1;
	}

	public static synchronized boolean isEnabled() {
		return state != STATE_OFF;
	}

	public static synchronized boolean isReady() {
		return state == STATE_READY;
	}

	public static synchronized boolean isBusy() {
		return state == STATE_BUSY;
	}

	public static synchronized int getState() {
		return state;
	}

	public static synchronized int getResult() {
		return result;
	}

	public static synchronized int getErrorCode() {
		return errorCode;
	}

	public static synchronized void setErrorCode(int code) {
		errorCode = code;
	}

	/**
	 * The billing parts report here. A purchase ends with the first result: RESULT_DONE makes the
	 * pending item owned, any other result leaves it locked.
	 */
	public static synchronized void setResult(int value) {
		result = value;
		if (state == STATE_BUSY) {
			if (value == RESULT_DONE && pendingItem >= 0)
				bought.add(pendingItem);
			pendingItem = -1;
			state = STATE_READY;
		}
	}

	/**
	 * Starts a purchase. No billing service answers here, so the purchase stays pending until a
	 * billing part reports its result, and update() ends it as unpaid.
	 */
	public static synchronized void buyItem(int item, String currency) {
		if (state == STATE_BUSY)
			return;
		state = STATE_BUSY;
		pendingItem = item;
		result = RESULT_NONE;
		errorCode = 0;
	}

	/** Ends a pending purchase that nothing has paid as failed and unpaid. */
	public static synchronized void update() {
		if (state == STATE_BUSY) {
			errorCode = ERROR_UNPAID;
			setResult(RESULT_FAILED);
		}
	}

	public static synchronized boolean isItemBought(int item) {
		return bought.contains(item);
	}

	public static synchronized void cancel() {
		if (state == STATE_BUSY)
			setResult(RESULT_FAILED);
	}

	public static synchronized void reset() {
		if (state != STATE_OFF)
			state = STATE_READY;
		pendingItem = -1;
		result = RESULT_NONE;
		errorCode = 0;
	}

	public static String getStatusText() {
		switch (getState()) {
		case STATE_READY:
			return "ready";
		case STATE_BUSY:
			return "busy";
		default:
			return "off";
		}
	}

	public static String getErrorText() {
		int code = getErrorCode();
		return code == 0 ? "" : "error " + code;
	}

	public static String buildSupportUrl(String url) {
		return url == null ? "" : url;
	}

	/** The stand-in has no item catalogue: no key names an item. */
	public static int getIndex(String key) {
		return -1;
	}

	public static long getItemPrice(int item, String currency) {
		return 0;
	}

	public static long getItemAmount(int item, String currency) {
		return 0;
	}

	public static String[] getItemInfo(int item, String currency) {
		return new String[0];
	}

	public static String getItemName(int item, String currency) {
		return "";
	}

	public static String getItemPriceText(int item, String currency) {
		return "";
	}

	public static String getItemDescription(int item, String currency) {
		return "";
	}
}
