/*
 * Reads and writes string values in the "SMSPrefsFile" shared preferences, under keys taken by
 * index from IapConfig.RMS_KEYS, and reads one unlock flag from a second preferences file. Every
 * access goes through the static context from DeviceIdProvider. getPref and savePref absorb any
 * exception, so a read fails to "" and a failed write is silently lost. The typed getters on top
 * turn that "" into a default: -1, false, null or the empty string.
 */
package com.solsatra.iap.util;

import android.content.SharedPreferences;
import com.solsatra.android.startup.DeviceIdProvider;
import com.solsatra.iap.IapConfig;

public class SmsPrefs implements IapConfig
{
	/**
	 * The value defaults to "", which is what comes back both for a missing key and when the
	 * context or preferences cannot be reached.
	 */
	public static String getPref(final String key) {
		String s = "";
		try {
			s = DeviceIdProvider.getContext().getSharedPreferences("SMSPrefsFile", 0).getString(key, s);
		}
		catch (Exception e) {
		}
		return s;
	}
	
	/**
	 * commit writes synchronously; any failure, including a missing context, is swallowed.
	 */
	public static void savePref(final String key, final String value) {
		try {
			final SharedPreferences.Editor edit = DeviceIdProvider.getContext().getSharedPreferences("SMSPrefsFile", 0).edit();
			edit.putString(key, value);
			edit.commit();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Yields -1 when the stored value is missing, empty or not an integer, for example "12a".
	 */
	public static int getIntValue() {
		final String pref = getPref(IapConfig.RMS_KEYS[2]);
		int value = -1;
		if (pref != null && pref.length() != 0) {
			try {
				value = Integer.parseInt(pref);
			}
			catch (Exception e) {}
		}
		return value;
	}
	
	public static boolean isFlag0Set() {
		final String pref = getPref(IapConfig.RMS_KEYS[0]);
		// True only for the exact string "1"; "true" or " 1" both count as unset.
		return pref != null && pref.equals("1");
	}
	
	public static boolean isFlag4Set() {
		final String pref = getPref(IapConfig.RMS_KEYS[4]);
		return pref != null && pref.equals("1");
	}
	
	public static String getValue1() {
		final String pref = getPref(IapConfig.RMS_KEYS[1]);
		String s;
		if (pref == null) {
			s = "";
		}
		else {
			s = pref;
		}
		return s;
	}
	
	// Only "Cash" or "Coin" (case-insensitive) are accepted, anything else yields ""
	public static String getCurrencyType() {
		final String pref = getPref(IapConfig.RMS_KEYS[6]);
		String s = "";
		if (pref != null) {
			if (pref.toLowerCase().equals("Cash".toLowerCase())) {
				s = pref;
			}
			else {
				if (pref.toLowerCase().equals("Coin".toLowerCase())) {
					s = pref;
				}
			}
		}
		return s;
	}
	
	// The pair is stored as "<first>_<second>"
	public static String getSecondPart() {
		final String pref = getPref(IapConfig.RMS_KEYS[7]);
		String substring = null;
		if (pref != null) {
			// Splits at the first underscore, so "abc_12" gives "12" and "a_b_c" gives "b_c". With
			// no underscore, or one at index 0, the result is null.
			final int index = pref.indexOf('_');
			if (index > 0) {
				substring = pref.substring(index + 1);
			}
		}
		return substring;
	}
	
	/**
	 * Mirrors getSecondPart: "abc_12" gives "abc", while "_12" or a value without an underscore
	 * gives null.
	 */
	public static String getFirstPart() {
		final String pref = getPref(IapConfig.RMS_KEYS[7]);
		String substring = null;
		if (pref != null) {
			final int index = pref.indexOf('_');
			if (index > 0) {
				substring = pref.substring(0, index);
			}
		}
		return substring;
	}
	
	public static String getValue8() {
		final String pref = getPref(IapConfig.RMS_KEYS[8]);
		String s;
		if (pref == null) {
			s = "";
		}
		else {
			s = pref;
		}
		return s;
	}
	
	public static String getValue9() {
		final String pref = getPref(IapConfig.RMS_KEYS[9]);
		String s;
		if (pref == null) {
			s = "";
		}
		else {
			s = pref;
		}
		return s;
	}
	
	public static boolean isFlag5Set() {
		final String pref = getPref(IapConfig.RMS_KEYS[5]);
		return pref != null && pref.equals("1");
	}
	
	// Treated as locked when the preferences cannot be read
	public static boolean isGameLocked() {
		boolean unlocked;
		try {
			// A missing key reads as unlocked because the default is true.
			unlocked = DeviceIdProvider.getContext().getSharedPreferences("SMSWrapperPreferences", 0).getBoolean("PREFERENCES_GAME_UNLOCKED", true);
		}
		catch (Exception e) {
			e.printStackTrace();
			unlocked = false;
		}
		return !unlocked;
	}
	
	public static void saveValue8(final String value) {
		savePref(IapConfig.RMS_KEYS[8], value);
	}
	
	public static void saveValue9(final String value) {
		savePref(IapConfig.RMS_KEYS[9], value);
	}
	
	public static void saveValue10(final String value) {
		savePref(IapConfig.RMS_KEYS[10], value);
	}
	
	public static String getValue10() {
		final String pref = getPref(IapConfig.RMS_KEYS[10]);
		String s;
		// Maps an empty result from getPref, meaning missing or unreadable, to null, so callers
		// can treat null as not set.
		if ("".equals(pref)) {
			s = null;
		}
		else {
			s = pref;
		}
		return s;
	}
	
	public static void saveValue11(final String value) {
		savePref(IapConfig.RMS_KEYS[11], value);
	}
	
	public static String getValue11() {
		final String pref = getPref(IapConfig.RMS_KEYS[11]);
		String s;
		if ("".equals(pref)) {
			s = null;
		}
		else {
			s = pref;
		}
		return s;
	}
	
	public static void saveValue12(final String value) {
		savePref(IapConfig.RMS_KEYS[12], value);
	}
	
	public static String getValue12() {
		final String pref = getPref(IapConfig.RMS_KEYS[12]);
		String s;
		if ("".equals(pref)) {
			s = null;
		}
		else {
			s = pref;
		}
		return s;
	}
	
	/**
	 * Joins the two parts with '_'. If first contains an underscore, getFirstPart and
	 * getSecondPart split elsewhere later: saving "a_b" and "c" reads back as "a" and "b_c".
	 */
	public static void savePair(final String first, final String second) {
		savePref(IapConfig.RMS_KEYS[7], first + "_" + second);
	}
}
