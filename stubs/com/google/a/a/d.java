package com.google.a.a;

/** Stand-in for the ad SDK's logger. */
public final class d {
    public static void cy(String message) {
        android.util.Log.i("Ads", message);
    }
}
