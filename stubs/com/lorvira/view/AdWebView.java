package com.lorvira.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adsdk.android.mraid.support.overlay.OverlayAd;
import com.inmobi.ads.device.AdData;
import com.sdk.ads.mraid.media.player.PictureAd;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad SDK's ad web view (the SDK is not rebuilt): a WebView that loads the ad
 * markup and sends the loaded message when the page is finished, shows an interstitial full
 * screen in its activity with a close button (back closes too), and sends the closed message when
 * it closes. A link in the ad opens outside the app (the search ad's submit goes to its host). The SDK's script bridge (MRAID expand, resize, video) is not rebuilt: those calls
 * only keep the state the helpers of this package read.
 */
public class AdWebView extends WebView {
	/** Set by the close buttons just before an ad is closed by the user. */
	public static boolean closedByUser;

	/** The expanded or full-screen frame and the layout inside it, as OrientationListener finds them. */
	static final int FRAME_ID = 435;
	static final int LAYOUT_ID = 438;

	final WebViewCallbacks callbacks;
	PictureAd currentPlayer;
	CloseHandler closeHandler = new CloseHandler();
	boolean videoBusy, closeInProgress, shouldExpand, isTablet, lockedLayout, isInlineInParent;
	Params lastParams = new Params();
	ViewState state = ViewState.DEFAULT;
	Listener listener;
	Map players = new HashMap(), hiddenPlayers = new HashMap();
	int orientation, lastOrientation, previousOrientation = -5, adWidth;
	Display display;
	Context context;
	LayoutState layoutState = new LayoutState();
	AdWebView parentWebView;
	OverlayAd overlayAd;
	private AdData adData;
	private Message loadedMessage, searchMessage, closedMessage;
	private FrameLayout frame;

	public AdWebView(Context context, WebViewCallbacks callbacks, boolean interstitial, boolean inline) {
		super(context);
		this.context = context;
		this.callbacks = callbacks;
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(new JsAlertChromeClient(this));
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				notifyReady();
			}

			/** A search ad's submit asks the host to follow the ad; any other link leaves the app. */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (searchMessage != null) {
					Message.obtain(searchMessage).sendToTarget();
				} else {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					AdWebView.this.callbacks.canResize();
				}
				return true;
			}
		});
	}

	public static Bitmap loadAssetBitmap(String path) {
		InputStream in = AdWebView.class.getClassLoader().getResourceAsStream(path);
		return in == null ? null : BitmapFactory.decodeStream(in);
	}

	public void releaseView() {
		destroy();
	}

	public void setSearchMessage(Message message) {
		searchMessage = message;
	}

	public void setAdData(AdData adData) {
		this.adData = adData;
	}

	public void loadAd(AdData adData) {
		setAdData(adData);
	}

	public void setLoadedMessage(Message message) {
		loadedMessage = message;
	}

	public void setClosedMessage(Message message) {
		closedMessage = message;
	}

	public void prepareForLoad() {
		resetState();
	}

	public void resetState() {
		state = ViewState.DEFAULT;
		closedByUser = false;
	}

	public String getViewState() {
		return state.toString().toLowerCase();
	}

	public boolean isBusy() {
		return videoBusy || closeInProgress;
	}

	/** Shows the ad full screen in its activity, with a close button; back closes it too. */
	public void display() {
		frame = new FrameLayout(context);
		frame.setId(FRAME_ID);
		RelativeLayout layout = new RelativeLayout(context);
		layout.setId(LAYOUT_ID);
		layout.addView(this, new RelativeLayout.LayoutParams(-1, -1));
		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(new CloseClickListener(this));
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(-2, -2);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(close, closeParams);
		frame.addView(layout, new FrameLayout.LayoutParams(-1, -1));
		((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(frame, new FrameLayout.LayoutParams(-1, -1));
		BackKeyListener2 back = new BackKeyListener2(this);
		setOnKeyListener(back);
		layout.setOnKeyListener(back);
		layout.setFocusableInTouchMode(true);
		layout.requestFocus();
		state = ViewState.EXPANDED;
		callbacks.canCreateCalendarEvent();
	}

	/** Takes the ad off the screen and sends the closed message. */
	public void close() {
		if (frame != null && frame.getParent() != null) {
			((ViewGroup) frame.getParent()).removeView(frame);
		}
		frame = null;
		state = ViewState.HIDDEN;
		if (closedMessage != null) {
			closedMessage.sendToTarget();
			closedMessage = null;
		}
	}

	void notifyReady() {
		if (loadedMessage != null) {
			loadedMessage.sendToTarget();
			loadedMessage = null;
		}
	}

	void open(String url) {
		loadUrl(url);
	}

	void resize(Bundle data, Params params) {
		setState(ViewState.RESIZED);
	}

	void applyResize(Bundle data) {
	}

	void expand(Bundle data, Params params) {
		setState(ViewState.EXPANDED);
	}

	void collapse(Params params) {
		setState(ViewState.DEFAULT);
	}

	void restoreDefault(Params params) {
		setState(ViewState.DEFAULT);
	}

	void hide() {
		setVisibility(INVISIBLE);
		setState(ViewState.HIDDEN);
	}

	void evaluateJs(String js) {
		loadUrl("javascript:" + js);
	}

	void setState(ViewState state) {
		this.state = state;
	}

	PictureAd findPlayer(String propertyId) {
		return (PictureAd) players.get(propertyId);
	}

	void resetVideos() {
		players.clear();
		hiddenPlayers.clear();
		currentPlayer = null;
	}

	void applyOrientation(int orientation) {
		evaluateJs("window.mraidview.fireChangeEvent({ orientation: " + orientation * 90 + " });");
	}

	/** Closes the ad for the back key. */
	class CloseHandler {
		void dismiss(boolean byUser) {
			closedByUser = byUser;
			close();
		}
	}

	/** The layout of the ad before it was expanded or resized. */
	static class Params {
	}

	/** Told when the page changes its visibility or the user interacts with it. */
	interface Listener {
		void onVisibilityChanged();

		void onAdInteraction();
	}

	/** Size limits and place of an expanded ad. */
	static class LayoutState {
		int maxWidth, maxHeight, sizeWidth, sizeHeight, statusBarHeight, width, height, x, y, paddingX, paddingY;
		boolean forceFullSize;
	}
}
