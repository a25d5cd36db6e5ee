package com.solsatra.android.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartupPartsTest {

    @Test
    public void base64EncodesWithPaddingAndDecodesBack() {
        assertEquals("TWFu", Base64.encodeString("Man"));
        assertEquals("TWE=", Base64.encodeString("Ma"));
        assertEquals("TQ==", Base64.encodeString("M"));
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        String mime = Base64.encodeMime(bytes);
        assertEquals(77, mime.indexOf(System.getProperty("line.separator")) + 1);
        assertArrayEquals(bytes, Base64.decodeIgnoringWhitespace(mime));
    }

    @Test
    public void thePingGetsTheResolvedServerAddress() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final List<String> seen = new ArrayList<>();
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            ServerConfig.baseUrl = "127.0.0.1:" + server.getAddress().getPort() + "/ping";
            new ServerPinger().run();
        } finally {
            server.stop(0);
        }
        assertEquals(1, seen.size());
        assertEquals("GET /ping", seen.get(0));
    }
}
