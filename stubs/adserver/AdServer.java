package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad network's server, on 127.0.0.1 (the ad code finds it through the setting
 * "ad.server"). It serves the ads put into it by id: GET /ad?id=... answers the ad's markup with
 * its kind, action and click address in headers, or 204 when it has no ad for the id;
 * /click?id=... counts the click and redirects to the ad's page /page?id=...; /campaign?id=...
 * records a campaign ping. Every request is logged, and answered after the delay a test may set (a
 * slow network).
 */
public final class AdServer {
	private final HttpServer server;
	private final Map<String, String[]> ads = new HashMap<String, String[]>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private volatile long delay;

	public AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address for the setting "ad.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Serves an ad under an id: kind TEXT or RICH_MEDIA, action AdActionName_Web or AdActionName_Search. */
	public synchronized void putAd(String id, String type, String action, String markup) {
		ads.put(id, new String[] { type, action, markup });
	}

	/** Each answer leaves ms after the server takes up its request (one at a time). */
	public void setDelay(long ms) {
		delay = ms;
	}

	/** Path and query of each request so far, oldest first. */
	public List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String id = params.get("id");
		String[] ad;
		synchronized (this) {
			ad = id == null ? null : ads.get(id);
		}
		if (path.equals("/campaign")) {
			reply(exchange, id == null || id.isEmpty() ? 400 : 200, "");
		} else if (ad == null) {
			reply(exchange, path.equals("/ad") ? 204 : 404, "");
		} else if (path.equals("/ad")) {
			exchange.getResponseHeaders().add("X-Ad-Type", ad[0]);
			exchange.getResponseHeaders().add("X-Ad-Action", ad[1]);
			exchange.getResponseHeaders().add("X-Click-Url", "click?id=" + id);
			reply(exchange, 200, ad[2]);
		} else if (path.equals("/click")) {
			exchange.getResponseHeaders().add("Location", "page?id=" + id);
			reply(exchange, 302, "");
		} else {
			reply(exchange, path.equals("/page") ? 200 : 404, "<html><body>Ad " + id + "</body></html>");
		}
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
