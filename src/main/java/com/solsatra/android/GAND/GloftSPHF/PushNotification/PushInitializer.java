/*
 * init must run before ModernPushNotificationBuilder reads these statics: it picks the custom
 * layout and the app icon, and reads the text size and colour from the platform's Material
 * notification text appearance.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.content.Context;
import android.content.res.TypedArray;

import com.solsatra.android.GAND.GloftSPHF.R;

/**
 * Resolves what a notification shows: the custom layout, the app icon, and the text colour and
 * size of the platform's notification text.
 */
public class PushInitializer {
    static int layoutId;
    static int iconId;
    static Integer textColor;
    static float textSize;

    public static void init(Context context) {
        layoutId = R.layout.pn_notification;
        iconId = context.getApplicationInfo().icon;
        // The order of the attribute array fixes the indexes read below: 0 is the size and 1 the
        // colour.
        TypedArray style = context.obtainStyledAttributes(android.R.style.TextAppearance_Material_Notification,
                new int[] { android.R.attr.textSize, android.R.attr.textColor });
        // getDimension returns pixels, and dividing by scaledDensity gives sp, the unit a
        // TextView's setTextSize takes by default: 42 px at scaledDensity 3 is 14 sp. When the
        // style lacks an attribute, 14 and opaque black are used.
        textSize = style.getDimension(0, 14f) / context.getResources().getDisplayMetrics().scaledDensity;
        textColor = Integer.valueOf(style.getColor(1, 0xFF000000));
        // recycle hands the TypedArray back to the system, so it must not be read after this.
        style.recycle();
    }

    public static int getLayoutId() {
        return layoutId;
    }

    public static int getIconId() {
        return iconId;
    }

    public static Integer getTextColor() {
        return textColor;
    }

    public static float getTextSize() {
        return textSize;
    }
}
