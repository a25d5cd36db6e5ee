/*
 * Buys shop items through a GLLib subclass whose billing requests go to a local BillingServer,
 * then checks the outcome the game reports. setUp points the billing.server.url property at the
 * server before it builds the game and calls initIap. Each test starts a purchase and pumps
 * updateIap until the game is no longer busy, then reads back the result, the error code and item
 * ownership. tearDown clears the property and stops the server, so every test gets its own.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graphics.SceneManager;
import app.lifecycle.EmptyMidlet;

import com.solsatra.android.iap.util.BillingServer;
import com.solsatra.iap.IapManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's shop buys through GLLib, which asks the billing hub; unpaid, the item stays locked. */
@RunWith(RobolectricTestRunner.class)
public class BillingShopTest {

    private BillingServer server;
    private GLLib game;

    @Before
    public void openTheShop() throws Exception {
        server = new BillingServer();
        System.setProperty("billing.server.url", server.getUrl());
        EmptyMidlet host = Robolectric.buildActivity(EmptyMidlet.class).setup().get();
        // updateFrame is emptied, so only the calls in buyAndWait move the purchase forward.
        game = new GLLib(host, SceneManager.getInstance(host)) {
            @Override
            void updateFrame() {
            }
        };
        game.initIap("");
    }

    @After
    public void stopServer() {
        System.clearProperty("billing.server.url");
        server.stop();
    }

    private void buyAndWait(int item) throws InterruptedException {
        game.buyWithCash(item);
        // The loop runs at most 200 rounds of 25 ms, about five seconds; if the game is still busy
        // after that, it returns anyway and the assertions report the failure.
        for (int i = 0; i < 200 && game.isIapBusy(); i++) {
            game.updateIap();
            Thread.sleep(25);
        }
    }

    @Test
    public void anUnpaidPurchaseEndsFailedAndTheItemStaysLocked() throws Exception {
        buyAndWait(3);

        assertEquals(IapManager.RESULT_FAILED, game.getIapResult());
        assertEquals(BillingServer.UNPAID, GLLib.getIapErrorCode());
        assertFalse(game.isIapItemBought(3));
        assertTrue(server.getRequests().get(0).startsWith("/billing?"));
    }

    @Test
    public void onlyAPurchaseThisTestPaysMakesTheItemOwned() throws Exception {
        // Error code 0 makes the server answer a paid purchase; without this call it answers
        // UNPAID, as the test above shows.
        server.setErrorCode(0);
        buyAndWait(5);

        assertEquals(IapManager.RESULT_DONE, game.getIapResult());
        assertTrue(game.isIapItemBought(5));
        // Item 6 was never bought, so ownership is kept per item.
        assertFalse(game.isIapItemBought(6));
    }
}
