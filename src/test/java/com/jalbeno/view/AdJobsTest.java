/*
 * Drives BannerAdView and InterstitialAd inside a Robolectric activity against an AdServer started
 * on a free port, with its URL placed in the ad.server system property. Every listener callback in
 * Recorder appends a short name to events, and the tests compare that list's toString with the
 * expected order. Requests complete on other threads, so waitFor sleeps and idles the main looper
 * until a condition holds. finishPage plays the part of the page-finished callback that
 * Robolectric's WebView never makes itself. loadBanner and showInterstitial are the shared setup
 * paths that most tests build on.
 */
package com.jalbeno.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvira.view.AdWebView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

/** The ad jobs, each in an activity, against the ad-server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
	private AdServer server;
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		server = new AdServer(0);
		System.setProperty("ad.server", server.getUrl());
		// Only app1 and site1 have stored ads. Any other id, such as unknownSite, has none and
		// yields NO_FILL.
		server.putAd("app1", "TEXT", "AdActionName_Web", "<div id=\"im_c\"><a id=\"im_text\">Play more, 50% off</a></div>");
		server.putAd("site1", "RICH_MEDIA", "AdActionName_Web", "<div>Full screen ad, 50% off</div>");
		activity = Robolectric.setupActivity(Activity.class);
		// The campaign was pinged before (its flag is stored), so a test sees only its own requests.
		activity.getSharedPreferences("ads", 0).edit().putString("InMobi_Prefs_key", "InMobiAdCampaign").commit();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("ad.server");
	}

	@Test
	public void aBannerLoadsAnAdFromTheServerRendersItAndReportsReady() throws Exception {
		BannerAdView banner = loadBanner();
		assertEquals("[ready]", events.toString());
		// The rendered web view has been added as a child of the banner.
		assertTrue(banner.indexOfChild(banner.primaryAdView) >= 0);
	}

	@Test
	public void aSecondBannerLoadWithin20SecondsIsRefused() throws Exception {
		BannerAdView banner = loadBanner();
		// A second loadAd right after the first is refused with INVALID_REQUEST, and no request is
		// sent, so the server still counts one.
		banner.loadAd();
		idle();
		assertEquals("[ready, error INVALID_REQUEST]", events.toString());
		assertEquals(1, server.getRequests().size());
	}

	@Test
	public void aBannerClickOpensTheInAppBrowserAndReportsItsEvents() throws Exception {
		final BannerAdView banner = loadBanner();
		// A down followed by an up on the overlay counts as a click. The browser activity starts
		// later, so the test waits for it.
		touch(banner.touchOverlay, MotionEvent.ACTION_DOWN);
		touch(banner.touchOverlay, MotionEvent.ACTION_UP);
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).peekNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(Actor2.class.getName(), started[0].getComponent().getClassName());
		// Request 0 was the ad itself, so the click report is request 1.
		assertEquals("/click?id=app1", server.getRequests().get(1));
		Actor2 browser = Robolectric.buildActivity(Actor2.class, started[0]).setup().get();
		idle();
		// The in-app browser loads the page URL built from the server URL and the ad id.
		assertEquals(server.getUrl() + "page?id=app1", shadowOf(browser.webView).getLastLoadedUrl());
		button(browser.getWindow().getDecorView(), "Close").performClick();
		idle();
		assertTrue(browser.isFinishing());
		assertEquals("[ready, clicked, dismissed]", events.toString());
	}

	@Test
	public void anInterstitialIsShownFullScreenAndDismissedWithBackOrClose() throws Exception {
		InterstitialAd byBack = showInterstitial();
		// Back goes to the activity, which must close the interstitial: the state returns to INIT
		// and view 435 is removed.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(InterstitialState.INIT, byBack.getState());
		assertNull(activity.findViewById(435));
		InterstitialAd byClose = showInterstitial();
		button(activity.findViewById(435), "Close").performClick();
		idle();
		assertEquals(InterstitialState.INIT, byClose.getState());
		assertNull(activity.findViewById(435));
		// Each show logs loaded, shown and dismissed: once closed by Back and once by Close.
		assertEquals("[loaded, shown, dismissed, loaded, shown, dismissed]", events.toString());
	}

	@Test
	public void aFailedInterstitialRequestReportsItsError() throws Exception {
		// No ad is stored for unknownSite, so the request fails with NO_FILL and the state stays
		// INIT.
		final InterstitialAd ad = new InterstitialAd(activity, "unknownSite");
		ad.setListener(new Recorder());
		ad.requestAd(new AdRequest());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !events.isEmpty();
			}
		});
		assertEquals("[failed NO_FILL]", events.toString());
		assertEquals(InterstitialState.INIT, ad.getState());
	}

	@Test
	public void theFirstAdRequestPingsTheCampaignOnceWhileItsFlagIsNotStored() throws Exception {
		final SharedPreferences prefs = activity.getSharedPreferences("ads", 0);
		// Clearing the prefs removes the campaign flag that startServer stored, so this test sends
		// the ping.
		prefs.edit().clear().commit();
		server.setDelay(500); // the first ping still runs when the second ad starts
		activity.setContentView(new BannerAdView(activity, 15, "app1"));
		new InterstitialAd(activity, "site1").requestAd(new AdRequest()); // together, as the README shows them
		// Waits for the flag to be stored, then loads a third ad. After filtering to campaign
		// requests, exactly one request, the one for app1, must remain.
		waitFor(() -> prefs.contains("InMobi_Prefs_key"));
		loadBanner();
		assertEquals("[/campaign?id=app1]", server.getRequests().stream().filter(r -> r.startsWith("/campaign")).collect(Collectors.toList()).toString());
	}

	@Test
	public void deviceInfoFillsTheAdRequestFromTheDevice() throws Exception {
		AdRequest request = new AdRequest();
		request.setPostalCode("10115");
		request.setDateOfBirth(new GregorianCalendar(1990, 2, 5).getTime());
		InterstitialAd ad = new InterstitialAd(activity, "site1");
		ad.requestAd(request);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !server.getRequests().isEmpty();
			}
		});
		String query = server.getRequests().get(0);
		// Spaces in Build.MODEL become '+' in the query. Each field is matched with & on both
		// sides, so the whole value is checked and not just the prefix of a longer one.
		assertTrue(query, query.contains("&model=" + Build.MODEL.replace(' ', '+') + "&"));
		assertTrue(query, query.contains("&pkg=" + activity.getPackageName() + "&"));
		assertTrue(query, query.contains("&zip=10115&"));
		assertTrue(query, query.contains("&yob=1990&"));
		assertTrue(query, query.contains("&orientation=1&"));
	}

	/**
	 * Builds the app1 banner, sets it as content so it starts loading, and waits for currentAd. It
	 * then checks that the ad text reached the web view and finishes the page, after which the
	 * first test sees ready.
	 */
	private BannerAdView loadBanner() throws Exception {
		final BannerAdView banner = new BannerAdView(activity, 15, "app1");
		banner.setAdListener(new Recorder());
		activity.setContentView(banner);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return banner.currentAd != null;
			}
		});
		AdWebView view = banner.primaryAdView;
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Play more, 50% off"));
		finishPage(view);
		return banner;
	}

	/**
	 * Requests the site1 ad, waits for its web view and finishes the page so the state becomes
	 * READY. Then it shows the ad and idles, and checks that the web view's parent now sits inside
	 * view 435.
	 */
	private InterstitialAd showInterstitial() throws Exception {
		final InterstitialAd ad = new InterstitialAd(activity, "site1");
		ad.setListener(new Recorder());
		ad.requestAd(new AdRequest());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ad.webView != null;
			}
		});
		assertTrue(shadowOf(ad.webView).getLastLoadDataWithBaseURL().data.contains("Full screen ad, 50% off"));
		finishPage(ad.webView);
		assertEquals(InterstitialState.READY, ad.getState());
		ad.show();
		idle();
		assertEquals(InterstitialState.ACTIVE, ad.getState());
		assertEquals(activity.findViewById(435), ad.webView.getParent().getParent());
		return ad;
	}

	/** What the browser engine does when it has loaded a page. */
	private static void finishPage(AdWebView view) {
		// Calls the registered client directly with the view's current URL, then runs whatever
		// that posts to the main looper.
		shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
		idle();
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Both events use the same timestamp for down time and event time, at point (1, 1) with no
		// meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	/**
	 * Depth-first search for the first Button whose text equals text. It returns null when none
	 * matches, and a caller's performClick would then throw a NullPointerException.
	 */
	private static Button button(View root, String text) {
		if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
			return (Button) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button found = button(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of 50 ms, each followed by an idle, about 10 seconds. The final call
		// after the loop fails the test if the condition still does not hold.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.call());
	}

	/**
	 * Implements both listener interfaces so one instance serves banners and interstitials. Both
	 * dismiss callbacks log dismissed, and both leave callbacks log left.
	 */
	private class Recorder implements AdViewListener, InterstitialListener {
		public void onAdReady(BannerAdView adView) {
			events.add("ready");
		}

		public void onAdError(BannerAdView adView, AdError error) {
			events.add("error " + error);
		}

		public void onAdExpanded(BannerAdView adView) {
			events.add("expanded");
		}

		public void onAdCollapsed(BannerAdView adView) {
			events.add("collapsed");
		}

		public void onAdClicked(BannerAdView adView) {
			events.add("clicked");
		}

		public void onAdDismissed(BannerAdView adView) {
			events.add("dismissed");
		}

		public void onLeaveApplication(BannerAdView adView) {
			events.add("left");
		}

		public void onAdRequestFailed(InterstitialAd ad, AdError error) {
			events.add("failed " + error);
		}

		public void onAdLoaded(InterstitialAd ad) {
			events.add("loaded");
		}

		public void onAdShown(InterstitialAd ad) {
			events.add("shown");
		}

		public void onAdDismissed(InterstitialAd ad) {
			events.add("dismissed");
		}

		public void onAdLeftApplication(InterstitialAd ad) {
			events.add("left");
		}
	}
}
