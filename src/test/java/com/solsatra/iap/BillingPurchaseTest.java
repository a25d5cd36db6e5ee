package com.solsatra.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.iap.util.BillingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingPurchaseTest {

    private BillingServer server;

    @Before
    public void startServer() throws Exception {
        server = new BillingServer();
        System.setProperty("billing.server.url", server.getUrl());
        IapManager.init("");
    }

    @After
    public void stopServer() {
        System.clearProperty("billing.server.url");
        server.stop();
    }

    private static void buyAndWait(int item) throws InterruptedException {
        IapManager.buyItem(item, "Cash");
        for (int i = 0; i < 200 && IapManager.isBusy(); i++)
            Thread.sleep(25);
    }

    @Test
    public void anUnpaidPurchaseEndsFailedAndTheItemStaysLocked() throws Exception {
        buyAndWait(4);

        assertEquals(IapManager.RESULT_FAILED, IapManager.getResult());
        assertEquals(BillingServer.UNPAID, IapManager.getErrorCode());
        assertFalse(IapManager.isItemBought(4));
        assertTrue(server.getRequests().get(0).startsWith("/billing?"));
    }

    @Test
    public void onlyAPurchaseThisTestPaysMakesTheItemOwned() throws Exception {
        server.setErrorCode(0);
        buyAndWait(5);

        assertEquals(IapManager.RESULT_DONE, IapManager.getResult());
        assertTrue(IapManager.isItemBought(5));
        assertFalse(IapManager.isItemBought(6));
    }
}
