/*
 * setContext or initialize must run before anything else, because every method reaches the alarm
 * and preferences services through the static application context. schedule stores each push as
 * JSON in the PushSchedulerAlarms file and arms it. cancel and clearAll disarm and forget;
 * removeAlarm only forgets. rescheduleAlarms arms every stored push again from its saved fire
 * time. The public methods are synchronized on the class, so id allocation and file edits do not
 * interleave.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Local pushes: each one is kept in a preferences file (its text fields and firing time, under its
 * id PN_LID_n) and armed with an alarm that LocalPushReceiver gets, with the fields in the bundle
 * extra <package>.alarm_content. The alarms are armed again after a reboot.
 */
public class PushScheduler {
    static final String ID_PREFIX = "PN_LID_";
    static final String KEY_FIRE_TIME = "pn_fire_time";
    static final String KEY_NEXT_ID = "pn_next_id";

    static Context context;

    public static void setContext(Context value) {
        // The application context lives as long as the process, so holding it in a static does not
        // keep an activity alive.
        context = value.getApplicationContext();
    }

    /** Takes the context of the activity the push receiver was initialized with. */
    public static void initialize() {
        setContext((Context) PushNotificationReceiver.activityRef.get());
    }

    static SharedPreferences alarms() {
        return context.getSharedPreferences("PushSchedulerAlarms", Context.MODE_PRIVATE);
    }

    /** Keeps and arms a local push that fires after the delay; returns its id. */
    public static synchronized String schedule(Bundle data, int delaySeconds) {
        // Ids come from a counter stored beside the pushes and are never reused: after PN_LID_0
        // and PN_LID_1, the next is PN_LID_2 even when both earlier pushes were cancelled.
        int number = alarms().getInt(KEY_NEXT_ID, 0);
        String id = ID_PREFIX + number;
        JSONObject alarm = new JSONObject();
        try {
            for (String key : data.keySet()) {
                // Only String values are kept. Values of any other type are dropped, because arm
                // rebuilds the bundle with putString.
                if (data.get(key) instanceof String) {
                    alarm.put(key, data.getString(key));
                }
            }
            alarm.put(PushNotificationReceiver.LID_PREFIX, id);
            // The fire time is absolute wall-clock milliseconds, and 1000L keeps the product in
            // long: a 30-second delay from time t gives t + 30000.
            alarm.put(KEY_FIRE_TIME, System.currentTimeMillis() + delaySeconds * 1000L);
        } catch (JSONException e) {
            return PushNotificationReceiver.RESULT_ERROR;
        }
        // The advanced counter and the new push are written in one commit.
        alarms().edit().putInt(KEY_NEXT_ID, number + 1).putString(id, alarm.toString()).commit();
        arm(id, alarm);
        return id;
    }

    /** Disarms a local push and forgets it. */
    public static synchronized void cancel(String id) {
        // An empty bundle is enough: PendingIntent matching ignores extras, and the data URI built
        // from the id finds the armed alarm.
        alarmManager().cancel(pendingIntent(id, new Bundle()));
        removeAlarm(id);
    }

    /** Forgets a local push that has fired. */
    public static synchronized void removeAlarm(String id) {
        alarms().edit().remove(id).commit();
    }

    public static synchronized void rescheduleAlarms() {
        // getAll also returns the counter key; the prefix test skips it. An entry whose JSON no
        // longer parses is dropped instead of being armed.
        for (String id : alarms().getAll().keySet()) {
            if (id.startsWith(ID_PREFIX)) {
                try {
                    // AlarmManager.set fires at once for a time already past, so pushes that came
                    // due while the device was off are delivered as soon as they are armed again.
                    arm(id, new JSONObject(alarms().getString(id, "")));
                } catch (JSONException e) {
                    removeAlarm(id);
                }
            }
        }
    }

    public static synchronized void clearAll() {
        for (String id : alarms().getAll().keySet()) {
            if (id.startsWith(ID_PREFIX)) {
                cancel(id);
            }
        }
    }

    static void arm(String id, JSONObject alarm) {
        Bundle content = new Bundle();
        for (Iterator<String> keys = alarm.keys(); keys.hasNext();) {
            String key = keys.next();
            // The fire time stays out of the delivered bundle, while the id stored under
            // LID_PREFIX travels with the other text fields.
            if (!key.equals(KEY_FIRE_TIME)) {
                content.putString(key, alarm.optString(key));
            }
        }
        // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
        alarmManager().set(AlarmManager.RTC_WAKEUP, alarm.optLong(KEY_FIRE_TIME), pendingIntent(id, content));
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /** One alarm per id: the id is the intent's data, so alarms never replace each other. */
    static PendingIntent pendingIntent(String id, Bundle content) {
        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.setData(android.net.Uri.parse("pnlocal:" + id));
        intent.putExtra(context.getPackageName() + ".alarm_content", content);
        // FLAG_UPDATE_CURRENT replaces the extras of an armed alarm with the same id, and
        // FLAG_IMMUTABLE keeps other apps from changing the intent. Request code 0 is shared by
        // all alarms, since the data URI already tells them apart.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
