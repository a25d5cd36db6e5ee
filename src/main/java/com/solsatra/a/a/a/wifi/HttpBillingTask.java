package com.solsatra.a.a.a.wifi;

import com.solsatra.iap.IapManager;
import com.solsatra.android.iap.util.ListSlot;
import com.solsatra.iap.util.Log;
import com.solsatra.android.iap.util.PhoneDataService;

class HttpBillingTask extends Thread {
    private final String serverUrl;
    private final String accessToken;
    private final String productCode;
    private final String orderNumber;
    private final String payerId;
    private final String sessionId;
    private final String deviceId;
    private final String countryCode;
    private final String callbackUrl;
    final HttpBilling   owner;

    HttpBillingTask(HttpBilling owner, String serverUrl, String accessToken, String productCode, String orderNumber, String payerId,
            String sessionId, String deviceId, String countryCode, String callbackUrl) {

        this.owner = owner;
        this.serverUrl = serverUrl;
        this.accessToken = accessToken;
        this.productCode = productCode;
        this.orderNumber = orderNumber;
        this.payerId = payerId;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.countryCode = countryCode;
        this.callbackUrl = callbackUrl;

    }

    public void run() {
        
        // Set to 1 only when mobile data is not connected, in which case the request is never
        // sent.
        int err = 0;
        ListSlot vri = new ListSlot(new PhoneDataService(serverUrl, accessToken));
        PhoneDataService phds = ListSlot.getPhoneDataService();

        // Turn Wi-Fi off so the request goes over the phone data service
        if (PhoneDataService.isWifiConnected()) {
            // Wi-Fi is switched off only when it is connected and the phone data service reports
            // null or blank network info. Otherwise Wi-Fi stays on, and the request goes out only
            // if mobile data is already connected.
            if (phds.getNetworkInfo() == null || (phds.getNetworkInfo().trim()).equals("")) {
                phds.disableWifi();
                owner.wifiToggleStartTime = System.currentTimeMillis();
                owner.wifiDisabled = true;
            } else {
                owner.wifiDisabled = false;
            }
        } else {
            owner.wifiDisabled = false;
        }

        if (owner.wifiDisabled) {
            // Spins without sleeping, and without a timeout, until Wi-Fi reports off.
            while (phds.isWifiEnabled()) {
                Log.logInfo("IAP-HTTPBilling", "Disabling Wi-Fi");
            }

            // Gives up waiting once more than wifiToggleTimeout has passed since
            // wifiToggleStartTime; the connectivity check below then decides whether to send.
            while (!phds.isMobileDataConnected()) {
                if (System.currentTimeMillis() - owner.wifiToggleStartTime > owner.wifiToggleTimeout)
                    break;
                Log.logInfo("IAP-HTTPBilling", "Waiting for transference on Phone Data Service");
            }

        }

        if (phds.isMobileDataConnected()) {
            vri.sendBillingRequest(productCode, orderNumber, payerId, sessionId, deviceId, countryCode, callbackUrl);
            // Polls every 50 ms, with no timeout, until the request reports done.
            while (!vri.isRequestDone()) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }

        } else {
            err = 1;

        }

        // Restore Wi-Fi if it was turned off above
        if (owner.wifiDisabled) {
            phds.enableWifi();
            owner.wifiDisabled = false;

            // The start time is reset so that the restore wait gets its own full timeout.
            owner.wifiToggleStartTime = System.currentTimeMillis();
            while (phds.isWifiDisabled()) {
                if (System.currentTimeMillis() - owner.wifiToggleStartTime > owner.wifiToggleTimeout)
                    break;
                Log.logInfo("IAP-HTTPBilling", "ENABLING Wi-Fi!!!");
            }
        }

        // For example, no mobile data gives result 3 with error -1. A ListSlot error of -2 is also
        // reported as -1, any other nonzero error is passed through unchanged, and zero gives
        // result 7.
        if (err != 0) {
            IapManager.setResult(3);
            IapManager.setErrorCode(-1);
        } else {
            if (ListSlot.getErrorCode() != 0) {
                IapManager.setResult(3);
                if (ListSlot.getErrorCode() == -2) {
                    IapManager.setErrorCode(-1);
                } else {
                    IapManager.setErrorCode(ListSlot.getErrorCode());
                }
            } else {
                IapManager.setResult(7);
            }
        }
    }
}
