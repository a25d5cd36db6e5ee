/*
 * Holds process-wide tunable settings as mutable static fields read by other classes;
 * HttpRequester copies readTimeoutMs into its own constant once, when that class loads, so later
 * changes do not reach it.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import java.io.InputStream;

public class BaseTracker {
    public static boolean DEBUG = true;
    
    public static int debugLevel = 2;
    public static int readTimeoutMs = 5000;

    public static int sessionTimeoutMs = 60000;
    public static int bufferCapacity = 1000;
    public static int batchSize = 3;
    public static int maxAttempts = 99;
    public static int retryDelayMs = 3000;
    public static int pollIntervalMs = 50;
    public static int pollStepMs = 50;

    /**
     * The cls argument is ignored, and the lookup goes by name alone.
     */
    public static final InputStream openResource(Class cls, String name) {
        return com.solsatra.android.startup.DeviceIdProvider.getResourceAsStream(name);
    }
}
