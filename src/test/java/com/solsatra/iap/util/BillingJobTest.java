/*
 * Checks that a cash purchase job which runs past billing.purchase.timeout is marked as timed out
 * and cancelled and stops running. After that, IapManager is no longer busy, reports a failed
 * result and has not bought the item. With the purchase limit at 100 ms and the Wi-Fi wait at 1000
 * ms, the job's own limit always expires first. The finally block waits for the billing request's
 * late Wi-Fi switch and then restores the device state and the properties, so none of it reaches
 * later tests.
 */
package com.solsatra.iap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.iap.util.PhoneDataService;
import com.solsatra.iap.IapManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {

    @Test
    public void aPurchaseJobThatTakesTooLongTimesOutAndIsCancelled() throws Exception {
        // Without mobile data the billing request waits for the Wi-Fi switch longer than the job may run.
        PhoneDataService.setDeviceState(true, false);
        System.setProperty("billing.purchase.timeout", "100");
        System.setProperty("billing.wifi.timeout", "1000");
        try {
            IapManager.init("");
            IapManager.buyItem(2, "Cash");
            Job job = JobManager.getJob();
            // Polls for up to 100 × 20 ms, 2 seconds, stopping once the job reports the timeout.
            for (int i = 0; i < 100 && !job.timedOut; i++)
                Thread.sleep(20);

            assertTrue(job.timedOut);
            assertTrue(job.cancelled);
            assertFalse(job.running);
            assertFalse(IapManager.isBusy());
            assertEquals(IapManager.RESULT_FAILED, IapManager.getResult());
            assertFalse(IapManager.isItemBought(2));
        } finally {
            // The billing request turns Wi-Fi back on before its late report, which counts for nothing.
            for (int i = 0; i < 200 && !PhoneDataService.isWifiConnected(); i++)
                Thread.sleep(20);
            PhoneDataService.setDeviceState(true, true);
            System.clearProperty("billing.purchase.timeout");
            System.clearProperty("billing.wifi.timeout");
        }
    }
}
