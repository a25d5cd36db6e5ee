/*
 * Stand-in for the billing SDK's HTTP client com.solsatra.android.iap.util.ListSlot: sends one
 * payment or billing request as a form POST to the PhoneDataService's server address on its own
 * thread. The answer's first line is the error code (0 = paid), the second the order id. A request
 * that gets no answer gives error -2.
 */
package com.solsatra.android.iap.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ListSlot {

	public static final int ERROR_NO_ANSWER = -2;

	private static volatile int errorCode;
	private static PhoneDataService phoneDataService;

	private final PhoneDataService service;
	private volatile String[] response;
	private volatile boolean requestDone;

	public ListSlot(PhoneDataService service) {
		this.service = service;
		phoneDataService = service;
	}

	public static int getErrorCode() {
		return errorCode;
	}

	public static PhoneDataService getPhoneDataService() {
		return phoneDataService;
	}

	/** null until the answer is in. */
	public String[] getResponse() {
		return response;
	}

	public boolean isRequestDone() {
		return requestDone;
	}

	public void sendPaymentRequest(String gameId, String productId, String itemId, String price, String cardType,
			String cardNumber, String cardPassword, String userId, String requestCode, String deviceId, String carrier,
			String countryCode, String language, String version, String channelId, String requestToken) {
		send("payment", new String[] { "game_id", gameId, "product_id", productId, "item_id", itemId, "price", price,
				"card_type", cardType, "card_number", cardNumber, "card_password", cardPassword, "user_id", userId,
				"request_code", requestCode, "device_id", deviceId, "carrier", carrier, "country_code", countryCode,
				"language", language, "version", version, "channel_id", channelId, "request_token", requestToken });
	}

	public void sendBillingRequest(String productCode, String orderNumber, String payerId, String sessionId,
			String deviceId, String countryCode, String callbackUrl) {
		send("billing", new String[] { "product_code", productCode, "order_number", orderNumber, "payer_id", payerId,
				"session_id", sessionId, "device_id", deviceId, "country_code", countryCode, "callback_url", callbackUrl });
	}

	private void send(final String path, final String[] fields) {
		new Thread("ListSlot-" + path) {
			public void run() {
				String[] lines = post(path, fields);
				int code = ERROR_NO_ANSWER;
				try {
					code = Integer.parseInt(lines[0].trim());
				} catch (Exception e) {
				}
				errorCode = code;
				response = lines;
				requestDone = true;
			}
		}.start();
	}

	private String[] post(String path, String[] fields) {
		List<String> lines = new ArrayList<String>();
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder("access_token=").append(encode(service.accessToken));
			for (int i = 0; i < fields.length; i += 2)
				body.append('&').append(fields[i]).append('=').append(encode(fields[i + 1]));
			connection = (HttpURLConnection) new URL(new URL(service.serverUrl), path).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String line = in.readLine(); line != null; line = in.readLine())
				lines.add(line);
			in.close();
		} catch (Exception e) {
			lines.clear();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return lines.toArray(new String[lines.size()]);
	}

	private static String encode(String value) throws Exception {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
