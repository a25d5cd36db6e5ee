/*
 * Holds a second, separate set of public static numbers and flags that can be changed at run time.
 * HttpPoster reads requestTimeoutMs from here once, when it is initialised.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import com.solsatra.android.wrapper.DeviceIdProvider;
import java.io.InputStream;

public class Settings2
{
    public static int defaultTimeout = 99;

    public static int retryWaitMs = 1000;

    /**
     * 2 here, while GameConfig.maxRetries holds 10.
     */
    public static int maxRetries = 2;

    public static int batchSize = 3;

    public static int pageSize = 50;

    public static int pageOverlap = 50;

    public static int sessionTimeoutMs = 60000;

    public static int connectTimeoutMs = 3000;

    public static boolean DEBUG = true;

    /**
     * HttpPoster copies this value into a static final field when that class is initialised, so
     * changing it afterwards does not change how long HttpPoster waits.
     */
    public static int requestTimeoutMs = 5000;

    public static boolean debugFlag = false;

    public final static InputStream loadResource(Class cls, String path)
    {
        return DeviceIdProvider.getResourceAsStream(path);
    }

}
