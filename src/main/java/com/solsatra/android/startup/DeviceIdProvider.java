/*
 * Gives the J2ME-style layer the running Android context and answers its two context questions:
 * the device id and reads of packaged files. setContext must come before either query; until then
 * both return null. Asset reads try the running resolution's folder first and then the assets
 * root.
 */
package com.solsatra.android.startup;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;

/**
 * The one glue holder between the J2ME-style layer and Android: the running Platform activity,
 * the device id and the game's resource reader. Platform sets the activity first thing in onCreate.
 */
public class DeviceIdProvider {

    public static boolean DEBUG = false;

    private static Context context;

    /**
     * One static slot for the whole process: each call replaces the context every later query
     * uses.
     */
    public static void setContext(Context value) {
        context = value;
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        // An Application context, as the drawing tests set, gives null here, while asset reads
        // still work.
        return context instanceof Activity ? (Activity) context : null;
    }

    /** A stable id for this device, or null when no context is set yet. */
    public static String getDeviceId() {
        // Reads the device's ANDROID_ID from the secure settings through the context's content
        // resolver.
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * J2ME's Class.getResourceAsStream over the APK assets: the file is looked up in the folder of
     * the running resolution (ResourceHolder.resourcePath), then at the assets root; null when it
     * is in neither.
     */
    public static InputStream getResourceAsStream(String name) {
        if (context == null || name == null) {
            return null;
        }
        // Asset paths are relative, so J2ME's absolute "/name" loses its slash before either
        // lookup.
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        try {
            // For example, "/a.png" is tried as the resolution folder plus "a.png", then as
            // "a.png"; with an empty resourcePath both tries open the same path.
            return context.getAssets().open(ResourceHolder.resourcePath + name);
        } catch (IOException inResolution) {
            try {
                return context.getAssets().open(name);
            } catch (IOException atRoot) {
                return null;
            }
        }
    }
}
