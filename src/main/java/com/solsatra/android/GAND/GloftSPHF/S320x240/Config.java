/*
 * Holds game-wide tuning values as mutable static fields, plus a resource lookup. HttpClientTask
 * copies requestTimeout once, when that class loads.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import java.io.InputStream;

import com.solsatra.android.resources.ResourceLoader;

public class Config {

    static public int maxItems = 99;
    static public int limit = 1000;
    static public int level = 2;
    static public int step = 3;
    static public int minSize = 50;
    static public int maxSize = 50;
    static public int longTimeout = 60000;
    static public int retryDelay = 3000;
    static public boolean DEBUG = true;
    static public int requestTimeout = 5000;

    /**
     * The class argument is ignored; the resource is found by path alone.
     */
    static public final InputStream getResource(Class resourceLocator, String resourcePath) {
        return ResourceLoader.getResourceAsStream(resourcePath);
    }
}
