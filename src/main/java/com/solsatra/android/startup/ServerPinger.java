/*
 * Checks that the back-end server answers by sending one GET, on the thread that selectForDisplay
 * starts, to the URL that ServerConfig.resolveUrl returns for ServerConfig.baseUrl, using
 * ServerConfig.connectTimeout as the connect timeout.
 */
package com.solsatra.android.startup;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * ServerPinger test the connection to the back-end server.
 */
final class ServerPinger implements Runnable {

    @Override
    public void run() {
        try {
            String serverURL = ServerConfig.resolveUrl(ServerConfig.baseUrl);
            String test = "serverURL " + serverURL;
            URL url = new URL(serverURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(ServerConfig.connectTimeout);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            // getResponseCode sends the request and its value is discarded; an unknown host is
            // ignored silently, and other errors are only printed.
            String response = "response: " + connection.getResponseCode();
        } catch (UnknownHostException error) {} catch (Exception error) {
            error.printStackTrace();
        }
    }
}
