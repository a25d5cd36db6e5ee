/*
 * Wraps one private SharedPreferences file. Every accessor opens it again, and writes use commit,
 * so a change is on disk before the call returns. initialize seeds both flags once, and isEnabled
 * is the same call as areNotificationsEnabled.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push settings and state in one preferences file: whether notifications are shown, quiet
 * hours, and the user ids, tokens and last notification id that the receiver keeps there.
 */
public class PushPreferences {
    static final String PREFERENCES_NAME = "PushNotificationPrefs";
    static final String KEY_ENABLED = "enabled";
    static final String KEY_QUIET_HOURS = "quietHours";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Writes the defaults on the first run: notifications on, quiet hours as QuietHours sets them. */
    public static void initialize(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Only the enabled key marks the first run. A file that has it but lacks the quiet-hours
        // key is left alone, and reads then fall back to QuietHours.FLAG_ENABLED.
        if (!preferences.contains(KEY_ENABLED)) {
            preferences.edit().putBoolean(KEY_ENABLED, true).putBoolean(KEY_QUIET_HOURS, QuietHours.FLAG_ENABLED).commit();
        }
    }

    public static boolean areNotificationsEnabled(Context context) {
        // A missing key reads as true, the same value initialize would write.
        return getPreferences(context).getBoolean(KEY_ENABLED, true);
    }

    public static boolean isEnabled(Context context) {
        return areNotificationsEnabled(context);
    }

    public static void setEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(KEY_ENABLED, enabled).commit();
    }

    public static void setQuietHoursEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(KEY_QUIET_HOURS, enabled).commit();
    }

    public static boolean isQuietHoursEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_QUIET_HOURS, QuietHours.FLAG_ENABLED);
    }
}
