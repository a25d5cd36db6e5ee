/*
 * Holds process-wide tunables as mutable statics: retry, session, queue and batch limits, poll
 * values, timeouts and debug and offline switches. HttpTask copies sendTimeout once when its class
 * loads, so changing it later does not reach that timeout.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import com.solsatra.android.startup.DeviceIdProvider;
import java.io.InputStream;

public class Config {
   public static int retryLimit = 99;
   public static int sessionLimit = 1000;
   public static int pollStep = 2;
   public static int pollInterval = 3;
   public static int queueSize = 50;
   public static int batchSize = 50;
   public static int connectTimeout = 60000;
   public static int readDelay = 3000;
   public static boolean DEBUG = true;
   public static int sendTimeout = 5000;
   public static boolean offlineMode = false;
   /** The tracking server's config address; the system property "tracking.server.url" points it elsewhere. */
   public static String serverConfigUrl = System.getProperty("tracking.server.url", "http://service.example/ope/ServerConfig.php");

   /**
    * Resolves name through DeviceIdProvider's resource lookup.
    */
   public static InputStream openResource(Class clazz, String name) {
      return DeviceIdProvider.getResourceAsStream(name);
   }
}
