/*
 * Handles incoming push messages: parses the data extra as JSON, drops a message whose id was seen
 * recently, copies its fields into a Bundle, and hands title, body, type and url to
 * PushNotificationReceiver to build an intent and show a notification. Keys and values wrapped as
 * u'...' are unwrapped while copying. A non-empty registration id triggers
 * PushNotificationReceiver.onGoogleTokenReady.
 */
package com.solsatra.android.GAND.GloftSPHF;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solsatra.android.GAND.GloftSPHF.PushNotification.PushNotificationReceiver;
import com.solsatra.android.GAND.GloftSPHF.PushNotification.PushPreferences;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Static, so shared across all instances; cleared once it holds six ids.
     */
    static Vector recentMessageIds;

    /**
     * Passes the sender id to the base service; the shared list is created only once, so a new
     * instance keeps the ids already seen.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
        if(GCMIntentService.recentMessageIds == null) {
            GCMIntentService.recentMessageIds = new Vector();
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras != null) {
            JSONObject data = null;
            // Keys and values may arrive wrapped as u'...'
            boolean quotedKeys = false;
            try {
                // A bundle without a data entry has nothing to show.
                Object rawData = extras.get("data");
                if(rawData == null) {
                    return;
                }
                String raw = rawData.toString();
                quotedKeys = raw.indexOf("u'id'") != -1 ? true : false;
                data = new JSONObject(raw);
                String messageId;
                if(!quotedKeys) {
                    messageId = data.getString("id");
                }
                else {
                    String quotedId = data.getString("u'id'");
                    // Drops the two leading characters and the last one: "u'42'" (length 5)
                    // becomes substring(2, 4) = "42".
                    messageId = quotedId.substring(2, quotedId.length() - 1);
                }

                // Skip messages that were already handled
                if(GCMIntentService.recentMessageIds.contains(messageId)) {
                    return;
                }

                // At six stored ids the list is cleared before adding, so it holds 1 to 6 ids; an
                // id seen before a clear passes the repeat check again.
                if(GCMIntentService.recentMessageIds.size() > 5) {
                    GCMIntentService.recentMessageIds.clear();
                }

                GCMIntentService.recentMessageIds.add(messageId);
            }
            catch(JSONException ignored) {
            }

            // A JSON error above is swallowed: if parsing failed, data stays null and the empty
            // bundle ends processing below; if only reading the id failed, the message goes on
            // without the repeat check. Disabled notifications stop here, after the id has already
            // been recorded.
            if(!PushPreferences.areNotificationsEnabled(context)) {
                return;
            }

            extras.keySet().iterator();
            Bundle fields = new Bundle();
            if(data != null) {
                try {
                    Iterator<String> keys = data.keys();
                    while(keys.hasNext()) {
                        if(!quotedKeys) {
                            String key = keys.next();
                            fields.putString(key, PushNotificationReceiver.urlDecode(data.getString(key)));
                            continue;
                        }

                        String key = keys.next();
                        String value = PushNotificationReceiver.urlDecode(data.getString(key));
                        // Values are URL-decoded before being unwrapped, and keys lose the same
                        // two leading and one trailing characters.
                        fields.putString(key.substring(2, key.length() - 1), value.substring(2, value.length() - 1));
                    }
                }
                catch(JSONException ignored) {
                }
            }

            if(fields == null) {
                return;
            }

            if(fields.isEmpty()) {
                return;
            }

            String subject = (String) fields.get("subject");
            String replyTo = (String) fields.get("reply_to");
            String title = (String) fields.get("title");
            String type = (String) fields.get("type");
            String body = (String) fields.get("body");
            String url = (String) fields.get("url");
            // A non-empty subject wins over title; with neither, the app name string is used.
            if(subject != null && subject.length() != 0) {
                title = subject;
            }
            else if(title == null || title.length() <= 0) {
                title = context.getString(R.string.MIDlet_Name);
            }

            // type and body are both required; without either nothing is shown.
            if(type == null) {
                return;
            }

            if(body == null) {
                return;
            }

            if(PushNotificationReceiver.isBlockedDevice(type)) {
                return;
            }

            fields.putString("friend_id", replyTo);
            // These statics follow the latest message: set from customIcon when present, cleared
            // otherwise.
            if(fields.containsKey("customIcon")) {
                PushNotificationReceiver.debugMode = true;
                PushNotificationReceiver.lastErrorMessage = (String) fields.get("customIcon");
            }
            else {
                PushNotificationReceiver.debugMode = false;
                PushNotificationReceiver.lastErrorMessage = null;
            }

            PushNotificationReceiver.showNotification(context, body, title, PushNotificationReceiver.createIntentForType(context, body, type, url, fields));
        }
    }

    @Override
    protected boolean e(Context context, String message) {
        return super.e(context, message);
    }

    /**
     * Only a non-null, non-empty registration id reaches PushNotificationReceiver.
     */
    @Override
    protected void b(Context context, String registrationId) {
        if((registrationId == null) || (registrationId.length() <= 0)) {
            return;
        }

        PushNotificationReceiver.onGoogleTokenReady();
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    protected void c(Context context, String registrationId) {
        if(GCMRegistrar.R(context)) {
        }
    }

    @Override
    public void d(Context context, String message) {
    }
}
