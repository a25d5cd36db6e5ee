/*
 * Builds a Notification from the fields the base builder holds (title, message, when,
 * contentIntent and autoCancel), checking quiet hours once per build. On API 26 and later, a
 * channel is created on every build and chosen by quiet time; the quiet channel has low
 * importance. setDefaults then adds sound, vibration and lights only outside quiet time.
 * buildNotification fills the fields through the base setters and then calls build.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.solsatra.android.GAND.GloftSPHF.R;

/**
 * RichNotification's rules on Notification.Builder: the custom layout when PushInitializer gives
 * one, auto-cancel, and sound, vibration and lights only outside quiet hours. From API 26 these
 * come from the channel, so a quiet notification goes to a channel that makes no sound.
 */
public class ModernPushNotificationBuilder extends PushNotificationBuilder {
    static final String CHANNEL_DEFAULT = "pn_default";
    static final String CHANNEL_QUIET = "pn_quiet";

    public ModernPushNotificationBuilder(Context context) {
        super(context);
    }

    @Override
    public Notification build() {
        // Quiet time is read once, so the channel and the defaults below always agree for one
        // notification.
        boolean quiet = QuietHours.isQuietTime(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            String channel = quiet ? CHANNEL_QUIET : CHANNEL_DEFAULT;
            // Creating a channel that already exists does not change its importance, so the first
            // creation of each id fixes how it sounds. The app's name string is the channel name
            // shown in system settings.
            NotificationChannel settings = new NotificationChannel(channel, context.getString(R.string.MIDlet_Name),
                    quiet ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(settings);
            builder = new Notification.Builder(context, channel);
        } else {
            builder = new Notification.Builder(context);
        }
        // In debug mode the small icon is the app's own icon from PushInitializer; otherwise it is
        // the dedicated status icon.
        builder.setSmallIcon(PushNotificationReceiver.debugMode ? PushInitializer.getIconId() : R.drawable.pn_status_icon)
                .setContentTitle(title).setContentText(message).setWhen(when)
                .setContentIntent(contentIntent).setAutoCancel(autoCancel);
        // layoutId and textColor are both set only by PushInitializer.init, so a non-zero layout
        // id also means the colour is not null. Without init, the standard title-and-text view is
        // used.
        if (PushInitializer.getLayoutId() != 0) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), PushInitializer.getLayoutId());
            remoteViews.setImageViewResource(R.id.pn_icon, PushInitializer.getIconId());
            remoteViews.setTextColor(R.id.pn_message, PushInitializer.getTextColor().intValue());
            remoteViews.setFloat(R.id.pn_message, "setTextSize", PushInitializer.getTextSize());
            remoteViews.setTextViewText(R.id.pn_message, message);
            builder.setContent(remoteViews);
        }
        // On API 26 and later the channel's importance decides the sound; this call matters most
        // on older versions, where the notification's own defaults apply.
        if (!quiet) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        return builder.build();
    }

    @Override
    public Notification buildNotification(String message, String title, int icon, long when, PendingIntent intent) {
        setMessage(message);
        setTitle(title);
        setIcon(icon);
        setTime(when);
        setContentIntent(intent);
        return build();
    }
}
