/*
 * Checks that the purchase confirmation dialog sends a payment request only when confirmed.
 * confirmWith requests a purchase and idles the main looper so the AlertDialog shows, then presses
 * one button and idles again. The test sets the context, points billing.server.url at a local
 * BillingServer and initialises IapManager. It cancels p1 and accepts p2, then waits for the
 * server to receive exactly one request, which must carry p2.
 */
package com.solsatra.a.a.a.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.solsatra.android.iap.util.BillingServer;
import com.solsatra.android.startup.DeviceIdProvider;
import com.solsatra.iap.IapManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingConfirmDialogTest {

    private static void confirmWith(String purchaseId, int button) {
        new ShenzhoufuBilling("gems", "6").requestPurchase(purchaseId);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelSendsNothingAndOkSendsThePaymentRequestOfItsPurchase() throws Exception {
        DeviceIdProvider.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        BillingServer server = new BillingServer();
        System.setProperty("billing.server.url", server.getUrl());
        try {
            IapManager.init("");
            confirmWith("p1", DialogInterface.BUTTON_NEGATIVE);
            confirmWith("p2", DialogInterface.BUTTON_POSITIVE);
            // Polls up to 200 times at 25 ms, about 5 seconds, because the request is sent from
            // another thread.
            for (int i = 0; i < 200 && server.getRequests().isEmpty(); i++)
                Thread.sleep(25);
            assertEquals(1, server.getRequests().size());
            assertTrue(server.getRequests().get(0).contains("request_code=p2"));
        } finally {
            // The property is cleared and the server stopped even when an assertion fails.
            System.clearProperty("billing.server.url");
            server.stop();
        }
    }
}
