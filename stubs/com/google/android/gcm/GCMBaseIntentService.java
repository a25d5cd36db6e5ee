// Stand-in for the push client library's GCMBaseIntentService (the library is not served): it hands
// the registration id and the messages that GCMRegistrar gets from the push server stand-in
// (com.solsatra.stub.push.PushServer) to the game's GCMIntentService callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    /** A message: its fields are the JSON text in the "data" extra. */
    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** A recoverable registration error: true lets the library retry. */
    protected boolean e(Context context, String errorId) {
        return true;
    }

    /** Registered: the registration id. */
    protected abstract void b(Context context, String registrationId);

    /** Unregistered. */
    protected abstract void c(Context context, String registrationId);

    /** An unrecoverable error. */
    protected abstract void d(Context context, String errorId);

    @Override
    protected void onHandleIntent(Intent intent) {
        handle(getApplicationContext(), intent);
    }

    void handle(Context context, Intent intent) {
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(context, intent.getIntExtra("total_deleted", 0));
            } else {
                onMessage(context, intent);
            }
        } else if (intent.getStringExtra("registration_id") != null) {
            b(context, intent.getStringExtra("registration_id"));
        } else if (intent.getStringExtra("unregistered") != null) {
            c(context, intent.getStringExtra("unregistered"));
        } else if (!e(context, intent.getStringExtra("error"))) {
            // Every error goes to e, and to d only when e returns false; a true result ends
            // handling here, while the library asks onRecoverableError only for
            // SERVICE_NOT_AVAILABLE and then schedules a retry with backoff.
            d(context, intent.getStringExtra("error"));
        }
    }
}
