package com.solsatra.a.a.a.dialog;

import com.solsatra.iap.IapManager;
import com.solsatra.android.iap.util.ListSlot;

class ServerRequestTask extends Thread {

    private final String requestCode;
    private final String requestToken;
    final ShenzhoufuBilling   owner;

    ServerRequestTask(ShenzhoufuBilling owner, String requestCode, String requestToken) {

        this.owner = owner;
        this.requestCode = requestCode;
        this.requestToken = requestToken;
       
    }

	public void run() {
		ListSlot reqVRI = new ListSlot(new com.solsatra.android.iap.util.PhoneDataService(owner.serverUrl, owner.accessToken));

		reqVRI.sendPaymentRequest(owner.gameId, owner.productId, owner.itemId, owner.price, owner.cardType, owner.cardNumber,
				owner.cardPassword, owner.userId, requestCode, owner.deviceId, owner.carrier, owner.countryCode,
				owner.language, owner.version, owner.channelId, requestToken);
		String[] requestResArray = null;

		owner.onRequestSent();
		// Polls every 50 ms, with no timeout, until getResponse returns a non-null array.
		while (true) {
			requestResArray = reqVRI.getResponse();
			if (requestResArray != null)
				break;
			try {

				Thread.sleep(50);

			} catch (Exception exc) {
			}
		}

		// The error code comes from ListSlot statically, not from the response. On success,
		// element 1 becomes the order id, so the response needs at least two entries before
		// onResult(0) is reported.
		if (ListSlot.getErrorCode() != 0) {
			IapManager.setResult(3);
			IapManager.setErrorCode(ListSlot.getErrorCode());
		} else {
			owner.orderId = requestResArray[1];
			owner.onResult(0);
		}
	}

}
