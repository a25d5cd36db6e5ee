package app.net.connection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web and socket servers that connections talk to, on 127.0.0.1 at a port the
 * system gives. Over HTTP or HTTPS it answers every request with status 200 (201 for a POST), an
 * X-Method header and a body that echoes the method, the X-Game header and the request body. As a
 * socket server it sends back each connection's bytes as they arrive.
 */
public final class LoopbackServer {

    private HttpServer http;
    private ServerSocket socket;
    private Thread socketThread;

    /** An HTTP server, or an HTTPS one when an SSL context is given. */
    public static LoopbackServer startHttp(SSLContext ssl) throws IOException {
        LoopbackServer server = new LoopbackServer();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (ssl == null) {
            server.http = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.http = https;
        }
        server.http.createContext("/", LoopbackServer::answer);
        server.http.start();
        return server;
    }

    /** A socket server that echoes the connections it accepts, one at a time. */
    public static LoopbackServer startEcho() throws IOException {
        final LoopbackServer server = new LoopbackServer();
        server.socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.socketThread = new Thread(() -> {
            while (!server.socket.isClosed()) {
                try (Socket client = server.socket.accept()) {
                    InputStream in = client.getInputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        client.getOutputStream().write(buffer, 0, n);
                    }
                } catch (IOException closed) {
                    return;
                }
            }
        });
        server.socketThread.start();
        return server;
    }

    public int getPort() {
        return http != null ? http.getAddress().getPort() : socket.getLocalPort();
    }

    public void stop() throws IOException {
        if (http != null) {
            http.stop(0);
        }
        if (socket != null) {
            socket.close();
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        byte[] body = (method + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                + new String(readAll(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
        exchange.getResponseHeaders().add("X-Method", method);
        exchange.sendResponseHeaders("POST".equals(method) ? 201 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            all.write(buffer, 0, n);
        }
        return all.toByteArray();
    }
}
