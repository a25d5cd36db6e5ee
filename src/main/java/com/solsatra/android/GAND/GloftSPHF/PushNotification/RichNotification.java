/*
 * Turns the message, title, time and content intent kept by PushNotificationBuilder into an
 * Android Notification. With a custom layout configured in PushInitializer, the message is drawn
 * into RemoteViews using that icon, color and text size. Without one, the platform's standard
 * event layout is used. Both paths then apply auto-cancel and, outside quiet hours, every default
 * alert.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.solsatra.android.GAND.GloftSPHF.R;

public class RichNotification extends PushNotificationBuilder {

    public RichNotification(Context context) {
        super(context);
    }

    @Override
    public Notification build() {
        Notification notification = null;
        // A layout id of zero means no custom layout is set, so the else branch falls back to
        // setLatestEventInfo.
        if (PushInitializer.getLayoutId() != 0) {
            if (PushNotificationReceiver.debugMode) {
                // In debug mode the status-bar icon comes from PushInitializer; otherwise the
                // bundled pn_status_icon is used.
                notification = new Notification(PushInitializer.getIconId(), title, when);
            } else {
                notification = new Notification(R.drawable.pn_status_icon, title, when);
            }
            RemoteViews remoteViews = new RemoteViews("com.solsatra.android.GAND.GloftSPHF", PushInitializer.getLayoutId());
            remoteViews.setImageViewResource(R.id.pn_icon, PushInitializer.getIconId());
            remoteViews.setTextColor(R.id.pn_message, PushInitializer.getTextColor().intValue());
            remoteViews.setFloat(R.id.pn_message, "setTextSize", PushInitializer.getTextSize());
            remoteViews.setTextViewText(R.id.pn_message, message);
            notification.contentView = remoteViews;
            notification.contentIntent = contentIntent;
        } else {
            notification = new Notification(PushInitializer.getIconId(), title, when);
            notification.setLatestEventInfo(context, title, message, contentIntent);
        }
        if (autoCancel) {
            // 0x10 is Notification.FLAG_AUTO_CANCEL, which removes the notification once the user
            // taps it.
            notification.flags |= 0x10;
        }
        if (!QuietHours.isQuietTime(context)) {
            // Or-ing in 0xFFFFFFFF sets every default bit, the same as DEFAULT_ALL, so sound,
            // vibration and lights all apply.
            notification.defaults |= 0xFFFFFFFF;
        }
        return notification;
    }

    @Override
    public Notification buildNotification(String str, String str2, int i, long j, PendingIntent pendingIntent) {
        setMessage(str);
        setTitle(str2);
        setIcon(i);
        setTime(j);
        setContentIntent(pendingIntent);
        return build();
    }
}
