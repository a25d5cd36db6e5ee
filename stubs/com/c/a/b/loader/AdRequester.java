package com.c.a.b.loader;

import android.content.Context;

import com.inmobi.ads.device.AdAction;
import com.inmobi.ads.device.AdContentType;
import com.inmobi.ads.device.AdData;
import com.inmobi.ads.device.AppConfig;
import com.inmobi.ads.device.DeviceInfo;
import com.jalbeno.view.AdError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the ad SDK's ad requester: on its own thread it asks the ad server (the setting in
 * AppConfig) for an ad with the request's device and targeting values, and answers the listener
 * with the ad (status 0) or an AdError (status 1, never null). The server's reply carries the
 * markup as its body and the ad's kind, action and click address in the headers X-Ad-Type,
 * X-Ad-Action and X-Click-Url; 204 means no ad.
 */
public class AdRequester {
	public AdRequester(Context context) {
	}

	public void sendRequest(DeviceInfo info, RequestType type, final ResponseListener listener) {
		final String query = query(info, type);
		new Thread("ad-request") {
			@Override
			public void run() {
				Object[] result = fetch(query);
				listener.onResult((Integer) result[0], result[1]);
			}
		}.start();
	}

	private static String query(DeviceInfo info, RequestType type) {
		Object[] fields = { "format", type == RequestType.AdRequest ? "banner" : "interstitial",
				"id", info.getRequestId(), "slot", info.getMaritalStatus(), "size", info.getAgeGroup(),
				"density", info.getOccupation(), "lang", info.getLanguage(), "brand", info.getBrand(),
				"model", info.getModel(), "os", info.getOsVersion(), "pkg", info.getPackageName(),
				"app", info.getAppName(), "version", info.getAppVersion(), "net", info.getConnectionType(),
				"orientation", info.getOrientation(), "uid", info.getUidHash(), "rnd", info.getRandomNumber(),
				"sdk", info.getSdkVersion(), "test", info.isChildDirected(), "age", info.getAge(),
				"gender", info.getGender(), "education", info.getEducation(), "income", info.getIncome(),
				"yob", info.getYearOfBirth(), "zip", info.getZipCode(), "country", info.getCountry(),
				"city", info.getCity(), "region", info.getRegion(), "key", info.getKeywords(),
				info.getSearchTerms(), info.getCustomKeywords(),
				"location", info.isLocationAvailable() ? info.getLatitude() + "," + info.getLongitude() : null };
		StringBuilder query = new StringBuilder("ad?");
		try {
			for (int i = 0; i + 1 < fields.length; i += 2) {
				if (fields[i] != null && fields[i + 1] != null) {
					query.append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8")).append('&');
				}
			}
		} catch (IOException e) {
			// UTF-8 is always there
		}
		return query.toString();
	}

	private static Object[] fetch(String query) {
		try {
			URL url = new URL(new URL(AppConfig.getServerUrl()), query);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_NO_CONTENT) {
					return new Object[] { 1, AdError.NO_FILL };
				}
				if (code != HttpURLConnection.HTTP_OK) {
					return new Object[] { 1, code < 500 ? AdError.INVALID_REQUEST : AdError.INTERNAL_ERROR };
				}
				String type = connection.getHeaderField("X-Ad-Type");
				String action = connection.getHeaderField("X-Ad-Action");
				String click = connection.getHeaderField("X-Click-Url");
				AdData ad = new AdData(type == null ? AdContentType.TEXT : AdContentType.valueOf(type),
						action == null ? AdAction.AdActionName_Web : AdAction.valueOf(action),
						read(connection.getInputStream()), click == null ? null : new URL(url, click).toString());
				return new Object[] { 0, ad };
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return new Object[] { 1, AdError.NETWORK_ERROR };
		} catch (IllegalArgumentException e) {
			return new Object[] { 1, AdError.INTERNAL_ERROR };
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
