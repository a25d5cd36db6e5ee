package com.jalbeno.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvira.view.AdWebView;

/**
 * Stand-in for the ad SDK's in-app browser, which the code calls Actor2: a web view with back,
 * next, reload and close buttons. It opens the page an ad click leads to, tells the banner of the
 * click (ClickNotifier) and sends the dismissed message when it closes.
 */
public class Actor2 extends Activity {
	static final String EXTRA_URL = "url";
	static AdWebView firstDialog;
	static AdWebView secondDialog;
	private static Message dismissedMessage;
	AdWebView webView;
	ImageView nextArrow;

	public static void open(Context context, String url, Message dismissed) {
		dismissedMessage = dismissed;
		context.startActivity(new Intent(context, Actor2.class).putExtra(EXTRA_URL, url));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CookieSyncManager.createInstance(this);
		webView = new AdWebView(this, null, false, false);
		webView.setWebViewClient(new NavigationWebViewClient(this));
		LinearLayout bar = new LinearLayout(this);
		bar.setOnTouchListener(new ConsumeTouchListener(this));
		bar.addView(button("Back", new BackClickListener(this)));
		nextArrow = new ImageView(this);
		nextArrow.setImageBitmap(AdWebView.loadAssetBitmap("assets/next_arrow_inactive.png"));
		nextArrow.setOnClickListener(new ForwardClickListener(this));
		bar.addView(nextArrow);
		bar.addView(button("Reload", new ReloadClickListener(this)));
		bar.addView(button("Close", new FinishClickListener(this)));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
		root.addView(bar);
		setContentView(root);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
		ClickNotifier.notifyClick();
	}

	private Button button(String text, android.view.View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	@Override
	public void finish() {
		if (dismissedMessage != null) {
			dismissedMessage.sendToTarget();
			dismissedMessage = null;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		webView.releaseView();
		super.onDestroy();
	}
}
