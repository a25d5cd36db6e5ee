/*
 * Stand-in for the billing server, run by the tests on 127.0.0.1 (any free port). It answers every
 * payment and billing request with the error code its state holds, UNPAID until a test sets another,
 * and an order id: "<error code>\n<order id>", after the delay a test may set (a slow server). The
 * app finds it through the setting billing.server.url (e.g. http://127.0.0.1:PORT/).
 */
package com.solsatra.android.iap.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class BillingServer implements HttpHandler {

	/** Payment required: the purchase was not paid. */
	public static final int UNPAID = 402;

	private final HttpServer server;
	private volatile int errorCode = UNPAID;
	private volatile long delay;
	private final List<String> requests = new ArrayList<String>();
	private int orders;

	public BillingServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/payment", this);
		server.createContext("/billing", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void setErrorCode(int code) {
		errorCode = code;
	}

	/** Each answer leaves ms after the server takes up its request (one at a time), with the error code held then. */
	public void setDelay(long ms) {
		delay = ms;
	}

	/** Each request received, as "<path>?<form body>". */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) {
		try {
			InputStream in = exchange.getRequestBody();
			String body = new String(in.readAllBytes(), "UTF-8");
			String answer;
			synchronized (this) {
				requests.add(exchange.getRequestURI().getPath() + "?" + body);
				answer = errorCode + "\n" + "order-" + (++orders);
			}
			Thread.sleep(delay);
			byte[] bytes = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			exchange.close();
		}
	}
}
