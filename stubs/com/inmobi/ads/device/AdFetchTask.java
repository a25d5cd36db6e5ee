package com.inmobi.ads.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;

import com.jalbeno.view.Actor2;
import com.lorvira.view.WebViewCallbacks;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the ad SDK's banner click: it reports the click to the click address (from the
 * ad server) and follows its redirects. A web page then opens in the in-app browser (Actor2),
 * which sends the screen-dismissed message when it closes; any other address goes to an outside
 * app (left-application message). The done message is always sent.
 */
public class AdFetchTask extends AsyncTask<Void, Void, String> {
	private final AdData ad;
	private final Activity activity;
	private final Message doneMessage;
	private final Message dismissedMessage;
	private final Message leftAppMessage;

	public AdFetchTask(AdData ad, DeviceInfo info, Activity activity, Message doneMessage,
			Message dismissedMessage, Message leftAppMessage, WebViewCallbacks callbacks) {
		this.ad = ad;
		this.activity = activity;
		this.doneMessage = doneMessage;
		this.dismissedMessage = dismissedMessage;
		this.leftAppMessage = leftAppMessage;
	}

	@Override
	protected String doInBackground(Void... params) {
		String target = ad.getClickUrl();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setInstanceFollowRedirects(false);
			String location = connection.getHeaderField("Location");
			if (location != null) {
				target = new URL(connection.getURL(), location).toString();
			}
			connection.disconnect();
		} catch (IOException e) {
			// the click address itself is opened
		}
		return target;
	}

	@Override
	protected void onPostExecute(String target) {
		try {
			if (target.startsWith("http:") || target.startsWith("https:")) {
				Actor2.open(activity, target, dismissedMessage);
			} else {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
				leftAppMessage.sendToTarget();
			}
		} finally {
			doneMessage.sendToTarget();
		}
	}
}
