package com.solsatra.android.GAND.GloftSPHF.S854x480;

import java.io.InputStream;

/**
 * These are mutable public statics. HttpRequestTask reads timeoutMs only once, when that class
 * initializes, so a later assignment here never reaches it.
 */
public class NetworkConfig {

  public static int maxRetriesDefault = 99;
  
  public static int retryDelayMs = 1000;
  
  public static int pollFactor = 2;
  
  public static int pollRetries = 3;
  
  public static int readBufferSize = 50;
  
  public static int writeBufferSize = 50;
  
  public static int sessionTimeoutMs = 60000;
  
  public static int pingIntervalMs = 3000;
  
  public static boolean DEBUG = true;
  
  // Longest wait for a running HTTP request before it is cancelled (milliseconds)
  public static int timeoutMs = 5000;
  
  public static boolean useLegacyTimeout = false;

  /**
   * Loads a resource stream; the class argument is ignored.
   */
  public static final InputStream loadResource(Class<?> classRef, String resourcePath) {
    return com.solsatra.android.platform.DeviceIdProvider.getResourceAsStream(resourcePath);
  }
}
