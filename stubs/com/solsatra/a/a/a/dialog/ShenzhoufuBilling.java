/*
 * Stand-in for the billing SDK's prepaid-card billing owner com.solsatra.a.a.a.dialog.ShenzhoufuBilling:
 * only the members its dialog and request tasks use, plus requestPurchase, which shows the confirm
 * dialog. The billing server address is the setting billing.server.url (unset: requests fail).
 */
package com.solsatra.a.a.a.dialog;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.solsatra.android.startup.DeviceIdProvider;
import com.solsatra.iap.IapManager;

import java.util.Locale;

public class ShenzhoufuBilling {

	AlertDialog confirmDialog;
	String serverUrl = System.getProperty("billing.server.url", "");
	String accessToken = "";
	String gameId = "";
	String productId = "";
	String itemId;
	String price;
	String cardType = "";
	String cardNumber = "";
	String cardPassword = "";
	String userId = "";
	String deviceId = "";
	String carrier = "";
	String countryCode = Locale.getDefault().getCountry();
	String language = Locale.getDefault().getLanguage();
	String version = "";
	String channelId = "";
	String orderId;

	public ShenzhoufuBilling(String itemId, String price) {
		this.itemId = itemId;
		this.price = price;
	}

	/**
	 * ConfirmDialogTask and ShowDialogTask build and show a dialog, so they run on the UI thread,
	 * in that order.
	 */
	public void requestPurchase(String purchaseId) {
		Handler ui = new Handler(Looper.getMainLooper());
		ui.post(new ConfirmDialogTask(this, purchaseId));
		ui.post(new ShowDialogTask(this));
	}

	CharSequence getConfirmMessage() {
		return itemId + ": " + price + "?";
	}

	CharSequence getOkLabel() {
		return DeviceIdProvider.getContext().getText(android.R.string.ok);
	}

	CharSequence getCancelLabel() {
		return DeviceIdProvider.getContext().getText(android.R.string.cancel);
	}

	void confirmPurchase(String purchaseId) {
		new ServerRequestTask(this, purchaseId, accessToken).start();
	}

	void onRequestSent() {
	}

	/** 0: the server paid the order. */
	void onResult(int code) {
		IapManager.setResult(code == 0 ? IapManager.RESULT_DONE : IapManager.RESULT_FAILED);
	}
}
