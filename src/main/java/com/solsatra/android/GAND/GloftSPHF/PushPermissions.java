/*
 * Holds the package name joined to .permission.C2D_MESSAGE as one permission string.
 */
package com.solsatra.android.GAND.GloftSPHF;

public final class PushPermissions {
    public static final String C2D_MESSAGE_PERMISSION =
            "com.solsatra.android.GAND.GloftSPHF.permission.C2D_MESSAGE";
}
