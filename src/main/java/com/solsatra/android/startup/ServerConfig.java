package com.solsatra.android.startup;

/**
 * The back-end server that ServerPinger tests. Its address is a setting: the system property
 * "startup.server.url".
 */
final class ServerConfig {
    static String baseUrl = System.getProperty("startup.server.url", "http://localhost/");
    static int connectTimeout = 5000;

    /** The address to call: the base URL, given http:// when it names no scheme. */
    static String resolveUrl(String url) {
        return url.indexOf("://") < 0 ? "http://" + url : url;
    }
}
