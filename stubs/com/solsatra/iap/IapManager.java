/*
 * Stand-in for the billing SDK's purchase hub com.solsatra.iap.IapManager (the billing service is
 * not rebuilt). It holds only the members the game (GLLib) and the billing parts call. A purchase
 * goes to the billing server (setting billing.server.url) through HttpBilling as a purchase job that
 * times out after billing.purchase.timeout ms. It answers UNPAID: nothing is owned unless a billing
 * part reports the pending purchase done (setResult(RESULT_DONE)), which only the server's paid
 * answer gives.
 */
package com.solsatra.iap;

import com.solsatra.a.a.a.wifi.HttpBilling;
import com.solsatra.iap.util.Job;
import com.solsatra.iap.util.JobManager;
import com.solsatra.iap.util.ScheduledCancelTask;

import java.util.HashSet;
import java.util.Locale;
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
			Job job = JobManager.getJob();
			if (job.running) {
				job.running = false;
				ScheduledCancelTask.stop();
			}
		}
	}

	/**
	 * Starts a purchase once init has run and none is pending; it stays pending until a billing
	 * part reports its result or it times out.
	 */
	public static synchronized void buyItem(int item, String currency) {
		if (state != STATE_READY)
			return;
		state = STATE_BUSY;
		pendingItem = item;
		result = RESULT_NONE;
		errorCode = 0;
		Job job = new Job();
		job.running = true;
		JobManager.setJob(job);
		ScheduledCancelTask.scheduleDelayed(Long.getLong("billing.purchase.timeout", 60000L));
		new HttpBilling().send(currency + "_" + item, Long.toString(System.currentTimeMillis()), "", "", "",
				Locale.getDefault().getCountry(), "");
	}

	/** The billing parts report on their own threads: nothing to poll. */
	public static void update() {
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
