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
        try {
            IapManager.init("");
            HttpBilling billing = new HttpBilling();
            billing.wifiToggleTimeout = 200;
            billing.send("Cash_1", "1", "", "", "", "", "").join(5000);

            assertEquals(IapManager.RESULT_FAILED, IapManager.getResult());
            assertEquals(-1, IapManager.getErrorCode());
            assertTrue(PhoneDataService.isWifiConnected());
        } finally {
            PhoneDataService.setDeviceState(true, true);
        }
    }
}
