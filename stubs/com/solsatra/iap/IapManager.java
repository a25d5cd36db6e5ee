/*
 * Stand-in for the billing SDK's purchase hub com.solsatra.iap.IapManager (the billing service is
 * not rebuilt). It holds only the members the game (GLLib) and the billing parts call. A purchase
 * goes to the billing server (setting billing.server.url) through HttpBilling as a purchase job that
 * times out after billing.purchase.timeout ms. It answers UNPAID: nothing is owned unless the billing
 * request of the running purchase reports it done (setResult(RESULT_DONE)), which only the server's
 * paid answer gives. The item catalogue (names, prices, store places) is the shop profile that init
 * reads from the data file its config names, into a ShopProfile.
 */
package com.solsatra.iap;

import com.solsatra.a.a.a.wifi.HttpBilling;
import com.solsatra.android.startup.DeviceIdProvider;
import com.solsatra.iap.util.Job;
import com.solsatra.iap.util.JobManager;
import com.solsatra.iap.util.ProfileItem;
import com.solsatra.iap.util.ScheduledCancelTask;
import com.solsatra.iap.util.ShopProfile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

public final class IapManager {

	/** The states as the game's store reads them (GLLib.getIapState). */
	public static final int STATE_BUSY = 1;
	public static final int STATE_READY = 2;
	/** The last purchase failed or was cancelled; reset makes the hub ready again. */
	public static final int STATE_FAILED = 3;
	public static final int STATE_OFF = 4;

	public static final int RESULT_NONE = 0;
	/** Failed or cancelled, as the billing parts report it. */
	public static final int RESULT_FAILED = 3;
	/** Billing done, as HttpBillingTask reports it. */
	public static final int RESULT_DONE = 7;

	private static int state = STATE_OFF;
	private static int result = RESULT_NONE;
	private static int errorCode = 0;
	private static int pendingItem = -1;
	/** The billing request of the last purchase; null once it timed out or was cancelled. */
	private static Thread purchase;
	private static final Set<Integer> bought = new HashSet<Integer>();
	private static ShopProfile profile = new ShopProfile();

	private IapManager() {
	}

	/**
	 * Makes the hub ready. config names the shop profile's data file: a header line naming the
	 * columns (id, type, position, then the item's values) and a tab-separated line per item.
	 */
	public static synchronized void init(String config) {
		cancel();
		state = STATE_READY;
		result = RESULT_NONE;
		errorCode = 0;
		profile = new ShopProfile();
		InputStream in = DeviceIdProvider.getResourceAsStream(config);
		if (in == null)
			return;
		try {
			BufferedReader lines = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String[] keys = lines.readLine().split("\t");
			for (String line = lines.readLine(); line != null; line = lines.readLine()) {
				String[] values = line.split("\t");
				profile.addItem(new ProfileItem(values[0], values[1], values[2]));
				for (int k = 3; k < values.length; k++)
					profile.setItemValue(values[0], keys[k], values[k]);
			}
			lines.close();
		} catch (Exception e) {
		}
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

	/** Counts only from the billing request of the last purchase, which reports it with its result. */
	public static synchronized void setErrorCode(int code) {
		if (Thread.currentThread() == purchase)
			errorCode = code;
	}

	/**
	 * The billing parts report here. A report counts only from the billing request of the running
	 * purchase, which ends with it: RESULT_DONE makes the pending item owned, any other result
	 * leaves it locked. A late answer, after the purchase timed out, was cancelled or ended, counts
	 * for nothing.
	 */
	public static synchronized void setResult(int value) {
		if (state == STATE_BUSY && Thread.currentThread() == purchase)
			end(value);
	}

	private static void end(int value) {
		result = value;
		if (value == RESULT_DONE)
			bought.add(pendingItem);
		pendingItem = -1;
		state = value == RESULT_DONE ? STATE_READY : STATE_FAILED;
		Job job = JobManager.getJob();
		if (job.running) {
			job.running = false;
			ScheduledCancelTask.stop();
		}
	}

	/**
	 * Starts a purchase once init has run and none is pending; it stays pending until its billing
	 * request reports its result or it times out.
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
		purchase = new HttpBilling().send(currency + "_" + item, Long.toString(System.currentTimeMillis()), "", "",
				"", Locale.getDefault().getCountry(), "");
	}

	/** The billing parts report on their own threads: nothing to poll. */
	public static void update() {
	}

	public static synchronized boolean isItemBought(int item) {
		return bought.contains(item);
	}

	/** Ends the running purchase failed; whatever its billing request answers later counts for nothing. */
	public static synchronized void cancel() {
		purchase = null;
		if (state == STATE_BUSY)
			end(RESULT_FAILED);
	}

	public static synchronized void reset() {
		cancel();
		if (state != STATE_OFF)
			state = STATE_READY;
		result = RESULT_NONE;
		errorCode = 0;
	}

	public static String getStatusText() {
		switch (getState()) {
		case STATE_READY:
			return "ready";
		case STATE_BUSY:
			return "busy";
		case STATE_FAILED:
			return "failed";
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

	/** The number of the item at a store place, key "type/position"; -1 where the profile has none. */
	public static synchronized int getIndex(String key) {
		String[] place = key.split("/");
		Hashtable items = profile.getItemsByType(place[0]);
		Object item = items == null || place.length < 2 ? null : items.get(Integer.valueOf(place[1]));
		return item == null ? -1 : Integer.parseInt(((ProfileItem) item).getId());
	}

	/** An item's value under the key in the shop profile; "" where it has none. */
	private static synchronized String getValue(int item, String key) {
		ProfileItem entry = profile.getItem(Integer.toString(item));
		String value = entry == null ? null : entry.getValue(key);
		return value == null ? "" : value;
	}

	/** The item's price in the currency ("Coin"); 0 where the profile gives none. */
	public static long getItemPrice(int item, String currency) {
		String price = getValue(item, currency);
		return price.length() == 0 ? 0 : Long.parseLong(price);
	}

	public static long getItemAmount(int item, String currency) {
		return 0;
	}

	public static String[] getItemInfo(int item, String currency) {
		return new String[0];
	}

	public static String getItemName(int item, String currency) {
		return getValue(item, "name");
	}

	/** The item's price as shown for the currency ("Cash"). */
	public static String getItemPriceText(int item, String currency) {
		return getValue(item, currency);
	}

	public static String getItemDescription(int item, String currency) {
		return "";
	}
}
