package com.jalbeno.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import com.inmobi.ads.device.AdContentType;
import com.inmobi.ads.device.AdData;
import com.inmobi.ads.device.AppConfig;
import com.inmobi.ads.device.DeviceInfo;
import com.c.a.b.loader.AdRequester;
import com.c.a.b.loader.RequestType;
import com.c.a.b.loader.ResponseListener;
import com.jalbeno.view.internal.util.common.Hasher;
import com.lorvira.view.AdWebView;
import com.lorvira.view.WebViewCallbacks;

/**
 * <p>
 * An {@link InterstitialAd} is used when you want to display an ad as a
 * full-screen experience. The ad can be displayed at any point in your
 * program's UI flow, though its is recommended that you display the ad during a
 * break in the flow of your program such as between activities.
 * </p>
 * 
 * <p>
 * For best results, interstitial ads should be pre-loaded by calling the
 * {@link #requestAd(AdRequest)} method as early as possible in your program's
 * flow so that when you call the {@link #show()} method, the ad is ready to be
 * displayed.
 * </p>
 * 
 * <p>
 * If your program attempts to display an interstitial ad before it has
 * successfully loaded, or if for some reason the request failed, the
 * {@link #show()} method will not display anything. To guard against this a
 * caller should always implement and use the {@link InterstitialListener}
 * callbacks when using this class.
 * </p>
 */

public class InterstitialAd {
	/**
	 * Event codes for notifyListener. ListenerNotifier and AdEventListener use the same literal
	 * values, so any change has to be made in all of them.
	 */
	private static final int EVENT_LEFT_APP = 104;
	private static final int EVENT_DISMISSED = 103;
	private static final int EVENT_SHOWN = 102;
	private static final int EVENT_FAILED = 101;
	private static final int EVENT_LOADED = 100;
	/**
	 * Message codes the web view sends back to mHandler. AdMessageHandler matches these literal
	 * values.
	 */
	private static final int MSG_AD_CLOSED = 304;
	private static final int MSG_AD_READY = 303;
	/**
	 * Minimum gap from the last delivered load to a new request: 20 * 1000L = 20000 ms.
	 */
	private static final int MIN_REQUEST_INTERVAL_SECONDS = 20;

	Activity activity;
	AdWebView webView;
	private String siteId;
	InterstitialState state = InterstitialState.INIT;
	InterstitialListener listener;
	AdData adResponse;
	/**
	 * Set when a loaded event reaches the listener. Until then it stays 0, so the first interval
	 * check always passes.
	 */
	long lastLoadTime = 0;

	private AdRequest adRequest;
	private DeviceInfo requestParams;
	private ResponseListener callback = new AdCallbackHandler(this);
	/**
	 * The handler binds to the looper of the constructing thread, so the ad must be created on a
	 * thread that has a looper.
	 */
	private Handler mHandler = new AdMessageHandler(this);
	WebViewCallbacks webViewListener = new AdEventListener(this);
	/**
	 * The base URL is fixed once per instance. The same value is used for the page base and for
	 * the history URL.
	 */
	private String baseUrl = AppConfig.getServerUrl() + Integer.toString(Hasher.getUrlVersion()) + "/";

	/**
	 * Creates a new {@link InterstitialAd} instance with the specified
	 * activity and site-id.
	 * 
	 * @param activity
	 *            this can be your {@link Activity} object or any of its
	 *            subclasses. It cannot be {@code null}.
	 * @param siteId
	 *            specific ad space key. It cannot be {@code null} or empty.
	 */

	public InterstitialAd(Activity activity, String siteId) {
		if (null == activity) {
			throw new NullPointerException("activity cannot be null");
		}
		if (null == siteId) {
			throw new NullPointerException("site-id cannot be null");
		}
		// Whitespace-only ids are rejected as empty too.
		if (siteId.trim().equalsIgnoreCase("")) {
			throw new IllegalArgumentException("site-id cannot be empty");
		}
		this.activity = activity;
		this.siteId = siteId;
		// Parameters are prepared here with no AdRequest yet. requestAd prepares them again with
		// the caller's request.
		setupRequest();
	}

	/**
	 * Events go to the UI thread. With no listener set they are dropped, including lastLoadTime
	 * being stamped in ListenerNotifier.
	 */
	final void notifyListener(int eventType, AdError errorCause) {
		if (null != listener) {
			activity.runOnUiThread(new ListenerNotifier(this, eventType,
					errorCause));
		}
	}

	void loadAdHtml(AdData adData) {
		// Null data, NONE content or null content loads nothing and posts no ready message, so the
		// state stays LOADING.
		if (null != adData && AdContentType.NONE != adData.getContentType()
				&& adData.getMarkup() != null) {
			String finalstr = adData.getMarkup();
			if (AppConfig.DEBUG) {
				String message = "Final HTML String: " + finalstr;
			}
			// The ready message is handed over before loading starts, so it is in place when the
			// page completes.
			webView.setLoadedMessage(mHandler.obtainMessage(MSG_AD_READY));
			webView.loadDataWithBaseURL(
					baseUrl,
					"<html><head><meta name=\"viewport\""
							+ " content=\"width=device-width,initial-scale=1,user-scalable=no,maximum-scale=1\">"
							+ "<meta http-equiv=\"Content-Type\" content=\"text/html charset=utf-16le\">"
							+ "</head><body style=\"margin:0;padding:0\">"
							+ finalstr + "</body></html>", "text/html", null,
					baseUrl);

		}
	}

	private boolean canRequestAd(AdRequest request) {
		long currentTime = System.currentTimeMillis();
		if (AppConfig.DEBUG) {
			String message = "Time gap: " + (currentTime - lastLoadTime);
		}
		// A request inside the interval is refused, e.g. a gap of 15000 ms is under 20000 ms.
		if (currentTime - lastLoadTime < MIN_REQUEST_INTERVAL_SECONDS * 1000L) {
			return false;
		} else {
			// A null request counts as not in test mode.
			boolean isTestMode = (request == null ? false : request
					.isTestMode());
			return isTestMode || Hasher.isValidAppId(siteId);
		}
	}

	private void setupRequest() {
		// Device, density and screen values are gathered only on the first call. Later calls only
		// re-prepare with the current request.
		if (requestParams == null) {
			// The first request pings the ad campaign, once, while its flag is not stored.
			CampaignPingThread.startOnce(activity, siteId);
			requestParams = new DeviceInfo(activity);
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			float density = dm.density;
			WindowManager wm = (WindowManager) activity
					.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();
			// Density is stored in string form, e.g. "1.5", and the size as width X height, e.g.
			// "480X800".
			requestParams.setOccupation("" + density);
			requestParams.setAgeGroup("" + width + "X" + height);

			try {
				// A fresh WebView supplies the user agent when none is set. Any exception is
				// swallowed, so setup goes on without it.
				if (requestParams.getContentUrl().equals("")) {
					WebView wv = new WebView(activity);
					requestParams.setContentUrl(wv.getSettings()
							.getUserAgentString());
				}
			} catch (Exception e) {
				String message = "Exception occured while setting user agent" + e;
			}
		}
		requestParams.prepareRequest(siteId, this.adRequest);
		final int SDK_INDEX = Build.VERSION.SDK_INT;
		int frameworksBuildInfo = 14;
		// API levels 11 to 13 send 17, and all other levels send 14.
		if (SDK_INDEX == 11 || SDK_INDEX == 12 || SDK_INDEX == 13) {
			frameworksBuildInfo = 17;
		}
		requestParams.setMaritalStatus("" + frameworksBuildInfo);
	}

	/**
	 * You can use the {@code InterstitialListener} to listen to when the ad is
	 * loaded, fails, displayed, dismissed or makes the user leave the
	 * application. This is a good practice and if you wish to do this, call
	 * this method on your {@code InterstitialAd} instance and pass the
	 * {@code InterstitialListener} object.
	 * 
	 * @param interstitialListener
	 *            the listener to listen to this ad instance's events.
	 * 
	 * @see {@link #getListener()}
	 */
	public void setListener(InterstitialListener interstitialListener) {
		this.listener = interstitialListener;
	}

	/**
	 * <p>
	 * Call this method to load an ad ready to be shown full-screen in your
	 * application.
	 * </p>
	 * 
	 * <p>
	 * This request is asynchronous,so you will get notified of the success or
	 * failure to load an ad will come on the {@link InterstitialListener}
	 * callback.
	 * </p>
	 * 
	 * <p>
	 * You cannot request for a new ad while an interstitial ad is in the
	 * process of being loaded (the success or failure of which will be reported
	 * by the callback) or while an ad is being shown.
	 * </p>
	 * 
	 * @param request
	 *            this reflects the ad setup and pass on the relevant parameters
	 *            to the ad servers so appropriate ads can be served.
     * 
	 * @see {@link AdRequest}
	 */
	public void requestAd(AdRequest request) {
		if (AppConfig.DEBUG) {
		}
		// The interval check comes first, so a LOADING ad inside the interval reports
		// INVALID_REQUEST and not AD_DOWNLOAD_IN_PROGRESS.
		if (!canRequestAd(request)) {
			notifyListener(EVENT_FAILED, AdError.INVALID_REQUEST);
		} else if (state == InterstitialState.LOADING) {
			notifyListener(EVENT_FAILED,
					AdError.AD_DOWNLOAD_IN_PROGRESS);
		} else if (state == InterstitialState.ACTIVE) {
			notifyListener(EVENT_FAILED, AdError.INVALID_REQUEST);
		} else {
			// LOADING is set before the request goes out, so a second call in the meantime is
			// refused as in progress.
			state = InterstitialState.LOADING;
			this.adRequest = request;
			// Parameters are rebuilt with the new request before it is sent.
			setupRequest();
			new AdRequester(activity).sendRequest(requestParams,
					RequestType.AdRequest_Interstitial, callback);
		}
	}

	public InterstitialState getState() {
		return state;
	}

	/**
	 * This method will return the {@code InterstitialListener} object set on
	 * this {@code InterstitialAd} instance. If none has been set then this will
	 * return null.
	 * 
	 * @return the listener bound to this {@code InterstitialAd}
	 * 
	 * @see {@link #setListener(InterstitialListener)}
	 */
	public InterstitialListener getListener() {
		return listener;
	}

	/**
	 * <p>
	 * Using this method, you can display an ad fetched and loaded prior to this
	 * call. If no ad has been loaded, yet, by calling
	 * {@link #requestAd(AdRequest)}, then a call to this method does nothing.
	 * </p>
	 * 
	 * <p>
	 * It is good practice to implement the {@code InterstitialListener} and
	 * retrieve this object when the ad is ready to be shown.
	 * </p>
	 * 
	 * <p>
	 * Upon receiving the callback, (i.e. the ad is loaded and ready to be
	 * shown), you can proceed to show the ad at a point where its display
	 * interrupts the user the least.
	 */
	public void show() {
		try {
			if (AppConfig.DEBUG) {
			}
			// A non-READY state throws, and the catch below swallows it, so nothing is shown and
			// no listener is told.
			if (state != InterstitialState.READY) {
				throw new IllegalStateException(
						"Interstitial ad is not in the 'READY' state. Current state: "
								+ state);
			}
			if (adResponse != null) {
				webView.loadAd(adResponse);
				// The closed message lets AdMessageHandler return the state to INIT and drop the
				// web view when the ad closes.
				webView.setClosedMessage(mHandler.obtainMessage(MSG_AD_CLOSED));
				webView.display();
			}

		} catch (Exception e) {
			if (AppConfig.DEBUG) {
			}
		}
	}

}
