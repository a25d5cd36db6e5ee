// Stand-in for the push notification server and for the push transport behind the push client
// library (neither can be had here). Plain HTTP on 127.0.0.1, any free port:
//   GET  /locate?service=auth|message       the host:port of the service (this server)
//   /authorize?username&password&credential_type...   an access token; the first login of a user
//                                            makes the account, later ones must give its password
//   POST /transports/gcm/endpoints/<regId>   (access_token, locale, replace_label) ties a
//                                            registration id to the token's user; 409 if already
//   POST /devices/mydevice                   (access_token, model, carrier, country, language)
//   POST /messages/gcm/<recipient>           (access_token, body, delay, replace_label, X_<field>)
//                                            stores a message for the recipient's devices: {"id":..}
//   POST /messages/gcm/me/<id>               (access_token) deletes a message not yet delivered
//   POST /gcm/register, GET /gcm/receive?id= the transport: a registration id for a device, and the
//                                            next message for it (waits up to a second; 204 if none)
// start() points the settings push.server, push.scheme and gcm.server at this server.
package com.solsatra.stub.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PushServer {
    private HttpServer http;
    private ScheduledExecutorService timer;
    private String host;
    /** user -> password; token -> user; user -> registration ids; registration id -> replace label. */
    final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    public final Map<String, Set<String>> endpoints = new ConcurrentHashMap<String, Set<String>>();
    final Map<String, String> labels = new ConcurrentHashMap<String, String>();
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();
    /** registration id -> messages ready for it; message id -> its scheduled delivery. */
    final Map<String, BlockingQueue<String>> inboxes = new ConcurrentHashMap<String, BlockingQueue<String>>();
    final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    /** Starts on 127.0.0.1 and returns the base address http://127.0.0.1:port. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        timer = Executors.newSingleThreadScheduledExecutor();
        http.createContext("/", this::handle);
        http.start();
        host = "127.0.0.1:" + http.getAddress().getPort();
        System.setProperty("push.server", "http://" + host);
        System.setProperty("push.scheme", "http://");
        System.setProperty("gcm.server", "http://" + host);
        return "http://" + host;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        timer.shutdownNow();
    }

    /** Stores a message for the recipient's devices, delivered after the delay; null if it has none. */
    public synchronized String send(String recipient, Map<String, String> fields, int delaySeconds, String replaceLabel) {
        final Set<String> targets = endpoints.get(recipient);
        if (targets == null || targets.isEmpty()) {
            return null;
        }
        final String id = UUID.randomUUID().toString();
        final String key = recipient + "\n" + replaceLabel;
        if (replaceLabel != null && pending.containsKey(key)) {
            pending.remove(key).cancel(false);
        }
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            for (Map.Entry<String, String> field : fields.entrySet()) {
                data.put(field.getKey(), URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        final String text = data.toString();
        ScheduledFuture<?> delivery = timer.schedule(new Runnable() {
            @Override
            public void run() {
                pending.remove(id);
                for (String registrationId : targets) {
                    inboxes.get(registrationId).add(text);
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
        pending.put(id, delivery);
        if (replaceLabel != null) {
            pending.put(key, delivery);
        }
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
            form.putAll(parse(read(exchange.getRequestBody())));
            String path = exchange.getRequestURI().getPath();
            String user = form.get("access_token") == null ? null : tokens.get(form.get("access_token"));
            if (path.equals("/locate")) {
                reply(exchange, 200, host);
            } else if (path.equals("/authorize")) {
                String type = form.get("credential_type");
                String name = "android".equals(type) ? form.get("username") : type + ":" + form.get("username");
                String password = form.get("password");
                if (form.get("username") == null || form.get("username").isEmpty() || password == null || password.isEmpty()
                        || !password.equals(passwords.computeIfAbsent(name, k -> password))) {
                    reply(exchange, 401, "");
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, name);
                    reply(exchange, 200, token + "\n");
                }
            } else if (path.equals("/gcm/register")) {
                String registrationId = "reg-" + UUID.randomUUID();
                inboxes.put(registrationId, new LinkedBlockingQueue<String>());
                reply(exchange, 200, registrationId);
            } else if (path.equals("/gcm/receive")) {
                BlockingQueue<String> inbox = inboxes.get(form.get("id"));
                String data = inbox == null ? null : inbox.poll(1, TimeUnit.SECONDS);
                reply(exchange, inbox == null ? 404 : data == null ? 204 : 200, data == null ? "" : data);
            } else if (user == null) {
                reply(exchange, 401, "");
            } else if (path.startsWith("/transports/gcm/endpoints/")) {
                String registrationId = path.substring("/transports/gcm/endpoints/".length());
                if (!inboxes.containsKey(registrationId)) {
                    reply(exchange, 404, "");
                    return;
                }
                Set<String> own = endpoints.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
                String label = form.get("replace_label");
                if (own.contains(registrationId)) {
                    reply(exchange, 409, "");
                    return;
                }
                own.removeIf(other -> label != null && label.equals(labels.get(other)));
                own.add(registrationId);
                if (label != null) {
                    labels.put(registrationId, label);
                }
                reply(exchange, 200, "");
            } else if (path.equals("/devices/mydevice")) {
                form.remove("access_token");
                devices.put(user, form);
                reply(exchange, 200, "");
            } else if (path.startsWith("/messages/gcm/me/")) {
                ScheduledFuture<?> delivery = pending.remove(path.substring("/messages/gcm/me/".length()));
                reply(exchange, delivery != null && delivery.cancel(false) ? 200 : 404, "");
            } else if (path.startsWith("/messages/gcm/")) {
                Map<String, String> fields = new LinkedHashMap<String, String>();
                fields.put("body", form.get("body") == null ? "" : form.get("body"));
                for (Map.Entry<String, String> field : form.entrySet()) {
                    if (field.getKey().startsWith("X_")) {
                        fields.put(field.getKey().substring(2), field.getValue());
                    }
                }
                int delay = form.get("delay") == null ? 0 : Integer.parseInt(form.get("delay"));
                String id = send(path.substring("/messages/gcm/".length()), fields, delay, form.get("replace_label"));
                reply(exchange, id == null ? 404 : 200, id == null ? "" : new JSONObject().put("id", id).toString());
            } else {
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (form != null && form.length() > 0) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            text.write(buffer, 0, n);
        }
        return text.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0 && code != 204) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }
}
