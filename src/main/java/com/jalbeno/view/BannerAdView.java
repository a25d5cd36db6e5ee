/*
 * Shows banner ads in two web views used as a double buffer: a new ad is rendered into the
 * inactive one while the other stays on screen, and it is swapped in directly or through a
 * transition once its page has loaded. loadAd sends a request through AdRequester, and
 * RequestResultHandler and RequestResultRunnable pass the result to renderAd. RefreshHandler
 * reacts to the load-finished message, schedules periodic refreshes and turns click results into
 * listener events. Two atomic flags gate this work: requestInProgress runs from request to swap,
 * and clickInProgress from a click until its fetch succeeds.
 */
package com.jalbeno.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.inmobi.ads.device.AdAction;
import com.inmobi.ads.device.AdContentType;
import com.inmobi.ads.device.AdData;
import com.inmobi.ads.device.AdFetchTask;
import com.inmobi.ads.device.AppConfig;
import com.inmobi.ads.device.DeviceInfo;
import com.c.a.b.loader.AdRequester;
import com.c.a.b.loader.RequestType;
import com.c.a.b.loader.ResponseListener;
import com.lorvira.view.AdWebView;
import com.lorvira.view.ViewState;
import com.lorvira.view.WebViewCallbacks;
import com.jalbeno.view.internal.util.common.Hasher;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BannerAdView extends RelativeLayout {

	/**
	 * RefreshHandler dispatches on the number alone, so names sharing a value act alike: 103 runs
	 * fetchAd, 104 reports a click, 105 a dismissal and 106 leaving the application.
	 */
	private final static int MSG_LOAD_AD = 103;
	private final static int MSG_CLICK_AD = 103;
	private final static int MSG_NOTIFY_READY = 104;
	private final static int MSG_NOTIFY_FAILED = 105;
	private final static int MSG_NOTIFY_NO_FILL = 106;

	/**
	 * In RefreshHandler, 100 drives the periodic refresh, 101 the load-finished swap, and 102
	 * clears the click flag; 101 also serves as the error action when passed to notifyAdEvent.
	 */
	private final static int MSG_REFRESH_AD = 100;
	private final static int MSG_LOAD_FINISHED = 101;
	private final static int MSG_REQUEST_DONE = 102;
	private final static int MSG_AD_REQUEST = 101;
	private final static int MSG_AD_SUCCESS = 102;
	private final static int MSG_SHOW_AD = 100;
	private final static int MSG_AD_READY = 104;

	public static final String REF_TAG = "ref-tag";
	public static final String REF_TAG_IN_RT = "ref-__in__rt";

	/**
	 * Seconds; setRefreshInterval rejects any smaller value other than REFRESH_DISABLED, and
	 * canLoadAd refuses a load sooner than this after the last finished one.
	 */
	private final static int MIN_REFRESH_SECONDS = 20;
	public final static int DEFAULT_REFRESH_SECONDS = 60;
	public final static int REFRESH_DISABLED = -1;
	int refreshInterval = DEFAULT_REFRESH_SECONDS;
	/**
	 * True when the primary web view is the render target for the next ad; the view on screen is
	 * then the other one, which is why isAdBusy and onDetachedFromWindow inspect the opposite
	 * view.
	 */
	private boolean primaryActive = true;
	/**
	 * Set by loadAd until the new ad is swapped in or the request fails, and read by loadAd and
	 * the touch listener to refuse overlapping work.
	 */
	private AtomicBoolean requestInProgress = new AtomicBoolean();
	/**
	 * Set when a click fetch starts and cleared by the success message or by a failed start; while
	 * it is set, isAdBusy reports true.
	 */
	private AtomicBoolean clickInProgress = new AtomicBoolean();
	AdWebView primaryAdView;
	AdWebView secondaryAdView;
	LinearLayout touchOverlay;
	Activity activity;
	AdData currentAd = null;
	/**
	 * Wall-clock milliseconds of the last finished load, written by RefreshHandler; the initial 0
	 * lets the first load pass canLoadAd.
	 */
	long lastRefreshTime = 0;
	/**
	 * Test mode from loadAdWithListener; it skips the app id check in canLoadAd.
	 */
	private boolean forceLoad;
	private int adSlot;

	/**
	 * The first finished load is shown without a transition, and RefreshHandler then clears this.
	 */
	boolean firstLoad = true;
	private Animation inAnimation;
	private Animation outAnimation;
	TransitionAnimator transitionAnimator;
	TransitionType transitionType = TransitionType.ROTATE_HORIZONTAL_AXIS;

	/**
	 * #BGCOLOR1, #BGCOLOR2 and #TEXTCOLOR are placeholders that appendStyles replaces together
	 * with their leading '#', so a color such as #fff lands as from(#fff).
	 */
	private final static String GRADIENT_BG_STYLE = "<style>#im_c { background: -webkit-gradient(linear, left top, left bottom, from(#BGCOLOR1), to(#BGCOLOR2)) !important;"
			+ "	background: -moz-linear-gradient(top,  #BGCOLOR1,  #BGCOLOR2) !important;} </style>";
	private final static String SOLID_BG_STYLE = "<style>#im_c { "
			+ "	background:#BGCOLOR1 !important;} </style>";
	private final static String TEXT_COLOR_STYLE = "<style>#im_text {"
			+ "	color:#TEXTCOLOR !important;} </style>";
	private String gradientStartColor;
	private String gradientEndColor;
	private String textColor;
	public static final int CODE_9 = 9;
	public static final int CODE_10 = 10;
	public static final int CODE_11 = 11;
	public static final int CODE_12 = 12;
	public static final int CODE_13 = 13;
	public static final int CODE_15 = 15;
	private String baseUrl;
	private boolean attached = true;
	private DeviceInfo requestParams;
	private String appId;
	private Handler mHandler = new RefreshHandler(this);
	private OnTouchListener touchListener = new AdTouchListener(this);
	private Animation.AnimationListener animationListener = new AnimationEndListener(this);
	private ResponseListener requestCallback = new RequestResultHandler(this);
	private WebViewCallbacks adViewListener = new WebAdViewAdapter(this);
	AdViewListener adListener;
	private AdRequest listener;

	/**
	 * The Constructor BannerAdView.
	 * 
	 * @param activity
	 *            the activity
	 * @param adSlot
	 *            Ad Slot Values.
	 * @param appId
	 *            Your App Id.
	 */
	public BannerAdView(Activity activity, int adSlot, String appId) {
		super(activity);
		// The base URL carries the number from Hasher.getUrlVersion() and serves as both the base
		// and the history URL for every rendered ad.
		this.baseUrl = "http://www.adnetwork.example/"
				+ Integer.toString(Hasher.getUrlVersion()) + "/";
		initialize(activity, adSlot, appId);

	}

	private BannerAdView(Context context) {
		super(context);
	}

	/**
	 * Creates the view from layout XML.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.baseUrl = "http://www.adnetwork.example/"
				+ Integer.toString(Hasher.getUrlVersion()) + "/";
		// Attributes are read without a namespace; a missing adSlot reads as -1 and is rejected
		// below.
		String appId = attrs.getAttributeValue(null, "appId");
		int adSlot = attrs.getAttributeIntValue(null, "adSlot", -1);
		if (appId == null || appId.trim().equals("")) {
			throw new IllegalArgumentException(
					"Please provide a valid 'appId' attribute in the 'com.jalbeno.view.BannerAdView' tag of layout XML. "
							+ "For example, appId=\"yourAppId\"");
		}
		if (adSlot < 0) {
			throw new IllegalArgumentException(
					"Please provide a valid 'adSlot' attribute in the 'com.jalbeno.view.BannerAdView' tag of layout XML. "
							+ "For example, adSlot=\"yourAddSlot\"");
		}
		// The cast requires the inflating context to be an Activity; any other context throws
		// ClassCastException.
		initialize((Activity) context, adSlot, appId);
	}

	final void setRequestInProgress(boolean inProgress) {
		requestInProgress.set(inProgress);
	}

	final void setClickInProgress(boolean inProgress) {
		clickInProgress.set(inProgress);
	}

	/**
	 * Makes the given view the next render target and releases it, since it is the one just taken
	 * off screen; renderAd creates a fresh one when needed. Example: after the primary view is
	 * shown, setActiveAdView(false) releases the secondary view and sets it to null.
	 */
	final void setActiveAdView(boolean primary) {
		this.primaryActive = primary;
		if (primary) {
			primaryAdView.releaseView();
			primaryAdView = null;
		} else {
			secondaryAdView.releaseView();
			secondaryAdView = null;
		}
	}

	/**
	 * Nothing is reported after detaching or without a listener; runOnUiThread makes the callback
	 * run on the activity's UI thread, whatever thread calls this.
	 */
	final void notifyAdEvent(int event, AdError error) {
		if (attached) {
			if (adListener != null) {
				activity.runOnUiThread(new AdEventDispatcher(this, event, error));
			}
		}
	}

	private void initialize(Activity activity, int adSlot, String appId) {
		if (activity == null) {
			throw new NullPointerException("Activity cannot be null");
		}
		if (adSlot < 0) {
			throw new IllegalArgumentException("Ad Slot value cannot be negative");
		}
		if (appId == null) {
			throw new NullPointerException("App ID cannot be null");
		}
		if (appId.trim().equalsIgnoreCase("")) {
			throw new IllegalArgumentException("App ID cannot be empty");
		}
		this.appId = appId;
		this.adSlot = adSlot;
		this.activity = activity;
		// Only the secondary view is added at first, so it is on screen while the primary view,
		// the first render target, loads the first ad.
		if (primaryAdView == null) {
			primaryAdView = new AdWebView(this.activity, adViewListener, false, false);
		}
		if (secondaryAdView == null) {
			secondaryAdView = new AdWebView(this.activity, adViewListener, false, false);
			addView(secondaryAdView);
		}
		// The overlay is added last so it sits above the ad view and receives touches through
		// AdTouchListener.
		if (touchOverlay == null) {
			touchOverlay = new LinearLayout(this.activity);
			touchOverlay.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			touchOverlay.setOnTouchListener(touchListener);
			touchOverlay.setBackgroundColor(Color.TRANSPARENT);
			addView(touchOverlay);
		}
		// Request parameters must exist before the first loadAd and before setRequestParam, which
		// writes into them directly.
		initRequestParams();
		transitionAnimator = new TransitionAnimator(this, animationListener);
	}

	/**
	 * Appends style blocks for custom colors: a gradient when both gradient colors are set, a
	 * solid background when only the start color is set, and the text color on its own. Example:
	 * start #fff and end #000 give a gradient from #fff to #000.
	 */
	private void appendStyles(StringBuffer adBuf) {
		if (gradientStartColor != null) {
			if (gradientEndColor != null) {
				adBuf.append(GRADIENT_BG_STYLE.replaceAll("#BGCOLOR1",
						gradientStartColor).replaceAll("#BGCOLOR2",
						gradientEndColor));
			} else {
				adBuf.append(SOLID_BG_STYLE.replaceAll("#BGCOLOR1",
						gradientStartColor));
			}
		}
		if (textColor != null) {
			adBuf.append(TEXT_COLOR_STYLE.replaceAll("#TEXTCOLOR", textColor));
		}
	}

	/**
	 * Loads an ad into the current render target, not the view on screen; the load-finished
	 * message then makes RefreshHandler swap it in. Nothing happens for a null ad, NONE content or
	 * null markup.
	 */
	final void renderAd(AdData ad) {

		if (ad != null && AdContentType.NONE != ad.getContentType()) {
			String adResponse = ad.getMarkup();
			if (adResponse != null) {
				StringBuffer adBuf = new StringBuffer(adResponse);
				// Color styles apply only to text ads and are appended after their markup.
				if (ad.getContentType() == AdContentType.TEXT) {
					appendStyles(adBuf);
				}
				adResponse = adBuf.toString();

				AdWebView targetView = null;
				// Recreates the target if setActiveAdView released it after the previous swap.
				if (isPrimaryActive()) {
					if (primaryAdView == null) {
						primaryAdView = new AdWebView(activity, adViewListener,
								false, false);
					}
					targetView = primaryAdView;
				} else {
					if (secondaryAdView == null) {
						secondaryAdView = new AdWebView(activity,
								adViewListener, false, false);
					}
					targetView = secondaryAdView;
				}
				if (ad.getAdAction() == AdAction.AdActionName_Search) {
					// For search ads the view gets message 103, which RefreshHandler answers with
					// fetchAd.
					targetView.setSearchMessage(mHandler.obtainMessage(MSG_LOAD_AD));
				}

				targetView.setAdData(ad);
				// Message 101 triggers the swap or transition once this page has finished loading.
				targetView.setLoadedMessage(mHandler.obtainMessage(MSG_LOAD_FINISHED));
				targetView.prepareForLoad();

				// The markup is wrapped in a page with a fixed, unscalable device-width viewport
				// and no body margin or padding.
				String html = "<html><head><meta name=\"viewport\" content=\"width=device-width,"
						+ "initial-scale=1,user-scalable=no,maximum-scale=1\">"
						+ "<meta http-equiv=\"Content-Type\" content=\"text/html charset=utf-16le\"></head>"
						+ "<body style=\"margin:0;padding:0\">"
						+ adResponse + "</body></html>";

				targetView.loadDataWithBaseURL(baseUrl, html, "text/html",
						null, baseUrl);
			}
		}
	}

	/**
	 * Returns true or throws: only a leading '#' and a length of 4 or 7 are checked, so #12 is
	 * rejected while #zzz is accepted.
	 */
	private boolean isValidColor(String color) {
		if (color == null) {
			throw new IllegalArgumentException("color cannot be null");
		}
		int len = color.length();
		if (!color.startsWith("#") || len != 4 && len != 7) {
			throw new IllegalArgumentException(
					"color should be of the format #rgb or #rrggbb ");
		}
		return true;
	}

	/**
	 * Builds the DeviceInfo once per view, then on every call reapplies the ad slot and prepares
	 * it with the current app id and request listener, so setAppId, setAdSlot and setListener take
	 * effect at the next load.
	 */
	private void initRequestParams() {
		if (requestParams == null) {
			// The first request pings the ad campaign, once, while its flag is not stored.
			CampaignPingThread.startOnce(activity, appId);
			requestParams = new DeviceInfo(activity.getApplicationContext());
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			float screenDensity = metrics.density;
			Display display = ((WindowManager) activity
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();

			// The density and a width-X-height string, for example 480X800 for a 480 by 800
			// display, are passed through these setters as named.
			requestParams.setOccupation(String.valueOf(screenDensity));
			requestParams.setAgeGroup(screenWidth + "X" + screenHeight);

			try {
				// The web view's user agent fills the content URL only while none has been set.
				if (primaryAdView != null
						&& requestParams.getContentUrl().equals("")) {
					requestParams.setContentUrl(primaryAdView.getSettings()
							.getUserAgentString());
				}
			} catch (Exception e) {
				// the user agent is left unset
			}
		}
		requestParams.setMaritalStatus(String.valueOf(adSlot));
		requestParams.prepareRequest(appId, listener);
	}

	/**
	 * Puts the loaded render target on screen without animation, then flips the active view so the
	 * one just hidden is released, clears the request flag and resets the overlay dimming; any
	 * exception is swallowed.
	 */
	final void showAdView() {
		try {
			removeAllViews();
			if (isPrimaryActive()) {
				addView(primaryAdView);
				if (currentAd != null
						&& currentAd.getAdAction() == AdAction.AdActionName_Search) {
					primaryAdView.requestFocusFromTouch();
				}
			} else {
				addView(secondaryAdView);
				if (currentAd != null
						&& currentAd.getAdAction() == AdAction.AdActionName_Search) {
					secondaryAdView.requestFocusFromTouch();
				}
			}
			if (currentAd != null
					&& currentAd.getContentType() != AdContentType.RICH_MEDIA
					&& currentAd.getAdAction() != AdAction.AdActionName_Search) {
				addView(touchOverlay);
			}
			setActiveAdView(!isPrimaryActive());
			setRequestInProgress(false);
			hideTouchOverlay();
		}

		catch (Exception e) {
		}
	}

	/**
	 * Example: a load finished at 100000 ms and a call at 115000 ms give 15000 < 20000, so the
	 * request is refused and loadAd reports INVALID_REQUEST.
	 */
	private boolean canLoadAd() {
		long now = System.currentTimeMillis();
		if ((now - lastRefreshTime) < MIN_REFRESH_SECONDS * 1000) {
			return false;
		}
		if (!forceLoad && !Hasher.isValidAppId(appId)) {
			return false;
		}
		return adSlot >= 0;
	}

	final boolean isRequestInProgress() {
		return requestInProgress.get();
	}

	/**
	 * True while a click fetch runs, or while the ad on screen (the view opposite the render
	 * target) is expanded, resized or expanding, or reports itself busy.
	 */
	final boolean isAdBusy() {
		if (clickInProgress.get()) {
			return true;
		}
		AdWebView currView;
		if (isPrimaryActive()) {
			currView = secondaryAdView;
		} else {
			currView = primaryAdView;
		}

		String adState = currView.getViewState();
		if (ViewState.EXPANDED.toString().equalsIgnoreCase(adState)
				|| ViewState.RESIZED.toString().equalsIgnoreCase(adState)
				|| ViewState.EXPANDING.toString().equalsIgnoreCase(adState)) {
			return true;
		}
		return currView.isBusy();
	}

	final boolean isPrimaryActive() {
		return primaryActive;
	}

	/**
	 * Handles a release on the overlay: with an ad shown and nothing busy, it sets the click flag,
	 * registers 104 with ClickNotifier to report the click, and gives AdFetchTask 102 to clear the
	 * flag, plus 105 and 106 to report a dismissal or leaving the application.
	 */
	final void fetchAd() {
		try {
			if (currentAd != null && !isAdBusy()) {
				setClickInProgress(true);
				if (currentAd.getClickUrl() != null) {
					ClickNotifier.setClickMessage(mHandler.obtainMessage(MSG_AD_READY));
					new AdFetchTask(currentAd, requestParams, activity,
							mHandler.obtainMessage(MSG_AD_SUCCESS),
							mHandler.obtainMessage(MSG_NOTIFY_FAILED),
							mHandler.obtainMessage(MSG_NOTIFY_NO_FILL),
							adViewListener).execute(new Void[] { null });
				}
			}
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				e.printStackTrace();
			}
			// A failed start clears the click flag so that later clicks and loads are not blocked.
			setClickInProgress(false);
		}
		// The overlay dimming is cleared whether or not a fetch started.
		hideTouchOverlay();
	}

	final void showTouchOverlay() {
		try {
			// Translucent black at alpha 100 of 255 is set on both ad views and the overlay as
			// press feedback.
			int bgColor = Color.argb(100, 0, 0, 0);
			if (secondaryAdView != null) {
				secondaryAdView.setBackgroundColor(bgColor);
			}
			if (primaryAdView != null) {
				primaryAdView.setBackgroundColor(bgColor);
			}
			touchOverlay.setBackgroundColor(bgColor);
		} catch (Exception e) {
		}
	}

	final void hideTouchOverlay() {
		try {
			if (secondaryAdView != null) {
				secondaryAdView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (primaryAdView != null) {
				primaryAdView.setBackgroundColor(Color.TRANSPARENT);
			}
			touchOverlay.setBackgroundColor(Color.TRANSPARENT);
		} catch (Exception e) {
		}
	}

	void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}

	/**
	 * Sets the ad listener for this view. Callbacks for an Ad event will be
	 * made to the supplied AdViewListener
	 * 
	 * @param adListener
	 */
	public void setAdListener(AdViewListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Applies the given request settings and loads an ad.
	 */
	public void loadAdWithListener(AdRequest listener) {
		// A null listener keeps the previous request listener and test mode.
		if (listener != null) {
			forceLoad = listener.isTestMode();
			setListener(listener);
		}
		loadAd();
	}

	/**
	 * Sets the animation started after the ad views are swapped.
	 * 
	 * @param outAnimation
	 */
	void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}

	/**
	 * Sets the transition type.
	 * 
	 * @param transitionType
	 */
	public void setTransitionType(TransitionType transitionType) {
		this.transitionType = transitionType;
	}

	/**
	 * Sets the listener.
	 * 
	 * @param listener
	 *            the new listener
	 */
	public void setListener(AdRequest listener) {
		this.listener = listener;
	}

	/**
	 * Sets the gradient start color.
	 * 
	 * @param gradientStartColor
	 *            the new gradient start color
	 */
	public void setGradientStartColor(String gradientStartColor) {
		if (isValidColor(gradientStartColor)) {
			this.gradientStartColor = gradientStartColor;
			// Re-renders the current ad so the color applies; the new page goes through the usual
			// load-finished swap.
			renderAd(currentAd);
		}
	}

	/**
	 * Sets the text color.
	 * 
	 * @param textColor
	 *            the new text color
	 */
	public void setTextColor(String textColor) {
		if (isValidColor(textColor)) {
			this.textColor = textColor;
			renderAd(currentAd);
		}
	}

	/**
	 * Sets the app id.
	 * 
	 * @param appId
	 *            the new app id
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Sets the ad slot id.
	 * 
	 * @param adSlot
	 *            the new ad slot id
	 */
	public void setAdSlot(int adSlot) {
		this.adSlot = adSlot;
	}

	/**
	 * Sets the refresh interval.
	 * 
	 * @param refreshInterval
	 *            the new refresh interval
	 */
	public void setRefreshInterval(int refreshInterval) {
		// -1 disables refresh and cancels the pending refresh; other values below 20 throw;
		// otherwise the pending refresh is replaced so only one chain runs, for example 30
		// schedules the next refresh in 30000 ms.
		if (refreshInterval == REFRESH_DISABLED) {
			this.refreshInterval = REFRESH_DISABLED;
			mHandler.removeMessages(MSG_REFRESH_AD);
		} else if (refreshInterval < MIN_REFRESH_SECONDS) {
			throw new IllegalArgumentException("Refresh Interval cannot be less than " + MIN_REFRESH_SECONDS + " seconds.");
		} else {
			this.refreshInterval = refreshInterval;
			mHandler.removeMessages(MSG_REFRESH_AD);
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_AD, refreshInterval * 1000);
		}
	}

	/**
	 * Gets the app id.
	 * 
	 * @return the app id
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * Restarts the refresh cycle when the view is attached to a window.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-enables listener notifications and restarts the refresh chain, loading at once unless
		// refresh is disabled.
		attached = true;
		setRefreshInterval(refreshInterval);
		if (refreshInterval != REFRESH_DISABLED) {
			loadAd();
		}
	}

	/**
	 * Stops refreshing and releases the inactive ad view when the view is
	 * detached from its window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		// This stores REFRESH_DISABLED, so a later onAttachedToWindow keeps refresh off and loads
		// nothing until setRefreshInterval is called with an interval.
		setRefreshInterval(REFRESH_DISABLED);
		// The view released is the one on screen, opposite the render target.
		AdWebView currView;
		if (isPrimaryActive()) {
			currView = secondaryAdView;
		} else {
			currView = primaryAdView;
		}
		if (currView != null) {
			currView.releaseView();
		}
	}

	/**
	 * Loads this view with an ad.
	 */
	public synchronized void loadAd() {
		// Checks run in order, and the first one that fails is reported to the listener as action
		// 101: a pending request, then a busy ad, then the throttle, app id and slot checks.
		try {
			if (isRequestInProgress()) {
				notifyAdEvent(MSG_AD_REQUEST, AdError.AD_DOWNLOAD_IN_PROGRESS);
			} else if (isAdBusy()) {
				notifyAdEvent(MSG_AD_REQUEST, AdError.AD_CLICK_IN_PROGRESS);
			} else if (!canLoadAd()) {
				notifyAdEvent(MSG_AD_REQUEST, AdError.INVALID_REQUEST);
			} else {
				// The flag is set before the request goes out so that overlapping calls are
				// refused; it is cleared on an exception, on a failed request, or after the swap.
				setRequestInProgress(true);
				initRequestParams();
				new AdRequester(activity.getApplicationContext()).sendRequest(
						requestParams, RequestType.AdRequest, requestCallback);
			}
		} catch (Exception e) {
			setRequestInProgress(false);
		}
	}

	/**
	 * Gets the animation played before the ad views are swapped.
	 * 
	 * @return the in animation
	 */
	Animation getInAnimation() {
		return inAnimation;
	}

	/**
	 * Gets the animation started after the ad views are swapped.
	 * 
	 * @return the out animation
	 */
	Animation getOutAnimation() {
		return outAnimation;
	}

	public AdViewListener getAdListener() {
		return adListener;
	}

	public AdRequest getListener() {
		return listener;
	}

	public int getAdSlot() {
		return adSlot;
	}

	/**
	 * allows application to set request parameters.
	 * 
	 * @param key
	 *            the param name
	 * @param value
	 *            the param value
	 */
	public void setRequestParam(String key, String value) {

		if ((key == null) || (value == null)) {
			throw new NullPointerException("Key or value cannot be null");
		}
		if (key.trim().equals("") || value.trim().equals("")) {
			throw new IllegalArgumentException("Key or value cannot be empty");
		}

		// Both are lowercased, so Genre and Rock become genre and rock.
		requestParams.setSearchTerms(key.toLowerCase());
		requestParams.setCustomKeywords(value.toLowerCase());
	}

	/**
	 * Sets the gradient colors.
	 * 
	 * @param startColor
	 *            the start color
	 * @param endColor
	 *            the end color
	 */
	public void setGradientColors(String startColor, String endColor) {
		// isValidColor returns true or throws, so the first check decides; a null endColor then
		// renders as a solid background with the start color.
		if (isValidColor(startColor) || isValidColor(endColor)) {
			this.gradientStartColor = startColor;
			this.gradientEndColor = endColor;
			renderAd(currentAd);
		}
	}

}
