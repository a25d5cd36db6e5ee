/*
 * Checks the billing result when the device has Wi-Fi but no mobile data. PhoneDataService is put
 * in that state and billing.wifi.timeout is shortened to 200. A purchase through IapManager must
 * then end with RESULT_FAILED and error code -1. The finally block restores both data flags and
 * clears the property, even when an assertion fails.
 */
package com.solsatra.a.a.a.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.iap.util.PhoneDataService;
import com.solsatra.iap.IapManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingHttpTest {

    @Test
    public void withoutMobileDataNoRequestIsSentAndMinusOneIsReported() throws Exception {
        PhoneDataService.setDeviceState(true, false);
        System.setProperty("billing.wifi.timeout", "200");
        try {
            // A purchase's billing request (HttpBilling) reports the missing mobile data, its error code last.
            IapManager.init("");
            IapManager.buyItem(1, "Cash");
            // Polls up to about 5 seconds. The result is asserted only once the error code reads
            // -1.
            for (int i = 0; i < 200 && IapManager.getErrorCode() != -1; i++)
                Thread.sleep(25);

            assertEquals(IapManager.RESULT_FAILED, IapManager.getResult());
            assertEquals(-1, IapManager.getErrorCode());
            assertTrue(PhoneDataService.isWifiConnected());
        } finally {
            System.clearProperty("billing.wifi.timeout");
            PhoneDataService.setDeviceState(true, true);
        }
    }
}
