package com.jalbeno.view.device;

import android.content.Context;

import com.inmobi.ads.device.AppConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the ad SDK's campaign ping: a blocking hit on the ad server's campaign address
 * (the setting in AppConfig); true when the server answers with success.
 */
public class CampaignPinger {
	private final String campaignId;

	public CampaignPinger(Context context, String campaignId) {
		this.campaignId = campaignId;
	}

	public boolean ping() {
		try {
			URL url = new URL(new URL(AppConfig.getServerUrl()), "campaign?id=" + URLEncoder.encode(campaignId, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				return connection.getResponseCode() / 100 == 2;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
