package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's event tracking server (a game's server, not rebuilt here), on 127.0.0.1.
 * GET /ope/ServerConfig.php answers the server config: "ETSAPI|<this server's events address>".
 * POST /ets takes the tracker's JSON. A message with "events" is kept (messages()) and its "pkg_id"
 * becomes the last package id received; the answer is "OK|<last package id>" (-1 before any). A
 * request without "events" asks for that id and gets the same answer. A body that names no "ggid"
 * or "proto_ver", or a message without a numeric "pkg_id", is refused with "410" (invalid request
 * format); a test may have messages refused with a code of its choice (rejectMessages), and the
 * refused ones are kept too.
 */
public final class TrackingServer {
    private final HttpServer server;
    private final List<String> messages = new ArrayList<String>();
    private int configRequests;
    private int lastPackageId = -1;
    private String rejectCode;

    private TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ope/ServerConfig.php", this::config);
        server.createContext("/ets", this::events);
        server.start();
    }

    /** Starts on the given port, or on one the OS gives when it is 0. */
    public static TrackingServer start(int port) throws IOException {
        return new TrackingServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the game's Config.serverConfigUrl (system property tracking.server.url) takes. */
    public String configUrl() {
        return "http://127.0.0.1:" + port() + "/ope/ServerConfig.php";
    }

    public synchronized List<String> messages() {
        return new ArrayList<String>(messages);
    }

    public synchronized int configRequests() {
        return configRequests;
    }

    /** From now on refuses each event message with this code (null takes them again). */
    public synchronized void rejectMessages(String code) {
        rejectCode = code;
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        synchronized (this) {
            configRequests++;
        }
        answer(exchange, "ETSAPI|http://127.0.0.1:" + port() + "/ets");
    }

    private void events(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String reply;
        boolean isMessage = body.indexOf("\"events\":[") >= 0;
        String packageId = field(body, "pkg_id");
        synchronized (this) {
            if (field(body, "ggid") == null || field(body, "proto_ver") == null
                    || (isMessage && (packageId == null || !packageId.matches("-?[0-9]+")))) {
                reply = "410";
            } else if (!isMessage) {
                reply = "OK|" + lastPackageId;
            } else {
                messages.add(body);
                if (rejectCode == null) {
                    lastPackageId = Math.max(lastPackageId, Integer.parseInt(packageId));
                }
                reply = rejectCode == null ? "OK|" + lastPackageId : rejectCode;
            }
        }
        answer(exchange, reply);
    }

    /** The string value of "key":"value" in the body, or null; read as text, since the tracker's header is not strict JSON. */
    private static String field(String body, String key) {
        String start = "\"" + key + "\":\"";
        int from = body.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int end = body.indexOf('"', from);
        return end < 0 ? null : body.substring(from, end);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
