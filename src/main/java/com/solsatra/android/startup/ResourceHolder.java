/*
 * A single static string that asset lookups put in front of every file name.
 */
package com.solsatra.android.startup;

/** The assets folder of the running resolution ("480x320/"), set by ResolutionScaler. */
public class ResourceHolder {
    public static String resourcePath = "";
}
