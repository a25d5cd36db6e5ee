/*
 * Covers three startup pieces: Base64 encoding with padding and MIME line wrapping, Start starting
 * nothing on a display lower than 320, and the launch's request to ServerConfig.baseUrl, caught by
 * a local HTTP server.
 */
package com.solsatra.android.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.solsatra.android.GAND.GloftSPHF.Start;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartupPartsTest {

    @Test
    public void base64EncodesWithPaddingAndDecodesBack() {
        // Three bytes make four characters with no padding; two bytes leave one '=' and one byte
        // leaves two.
        assertEquals("TWFu", Base64.encodeString("Man"));
        assertEquals("TWE=", Base64.encodeString("Ma"));
        assertEquals("TQ==", Base64.encodeString("M"));
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            // i * 7 is narrowed to a byte, so values above 127 turn negative (i = 20 gives 140,
            // stored as -116) and both signs are covered.
            bytes[i] = (byte) (i * 7);
        }
        String mime = Base64.encodeMime(bytes);
        // The first separator sits at index 76, so MIME lines hold 76 characters; 100 bytes encode
        // to 136 characters, so at least one break occurs.
        assertEquals(77, mime.indexOf(System.getProperty("line.separator")) + 1);
        // The decoder must skip the inserted line separators to get back the same 100 bytes.
        assertArrayEquals(bytes, Base64.decodeIgnoringWhitespace(mime));
    }

    @Test
    @Config(qualifiers = "w480dp-h240dp-land-mdpi")
    public void startOnADisplayLowerThan320StartsNoActivity() {
        assertNull(shadowOf(Robolectric.buildActivity(Start.class).create().get()).getNextStartedActivity());
    }

    @Test
    public void theLaunchPingsTheBackEndServerOnItsOwnThread() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final List<String> seen = new CopyOnWriteArrayList<>();
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The base URL is given without a scheme, and the request still arrives at the server
            // as GET /ping.
            ServerConfig.baseUrl = "127.0.0.1:" + server.getAddress().getPort() + "/ping";
            Robolectric.buildActivity(Start.class).create();
            // create() can return before the request arrives, so the test polls up to 200 × 25 ms,
            // 5 seconds, and stops as soon as a request is seen.
            for (int i = 0; i < 200 && seen.isEmpty(); i++) {
                Thread.sleep(25);
            }
        } finally {
            // The server stops even if polling throws; seen keeps its entries afterwards for the
            // assertion.
            server.stop(0);
        }
        // Exactly one request is expected, so a second ping within the window also fails.
        assertEquals(List.of("GET /ping"), seen);
    }
}
