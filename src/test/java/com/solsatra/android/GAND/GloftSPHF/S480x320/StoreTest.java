/*
 * Drives the store the way a player does, through GameSession's helpers, and checks coin and cash
 * purchases against a BillingServer started fresh before each test. toPurchaseBox walks from the
 * main menu to one item's purchase box, and tapBox presses one of that box's buttons. Each test
 * then reads GameEngine's static state (balance, ownership, box kind, busy flag) together with the
 * requests the server recorded. The server's address and the purchase timeout reach the game only
 * through system properties, so both are cleared after every test.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.solsatra.android.iap.util.BillingServer;
import com.solsatra.iap.IapManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The store (state 31) as a player uses it, from Start: main menu, store, a category, an item, the
 * purchase box; the billing server is the stand-in, unpaid unless the test says otherwise.
 */
public class StoreTest extends GameSession {

   private BillingServer server;

   @Before
   public void startTheBillingServer() throws Exception {
      // A new server per test, so recorded requests and the paid or unpaid setting never carry
      // over from an earlier test; its URL must be in the property before any purchase is sent.
      server = new BillingServer();
      System.setProperty("billing.server.url", server.getUrl());
   }

   @After
   public void stopTheBillingServer() {
      System.clearProperty("billing.server.url");
      // Only one test sets the timeout, but clearing it here keeps it out of whichever test runs
      // next.
      System.clearProperty("billing.purchase.timeout");
      server.stop();
   }

   /** Main menu, its Store button, the category's button, then the item by keys and its purchase box. */
   private void toPurchaseBox(int category, int item) {
      toMainMenu();
      // Without the extra button the touch layer moves Store (L9/6) down by half of Play's height.
      tapElement(9, 6, 0, GameEngine.getLayoutHeight(9, 5) / 2);
      assertEquals(GameEngine.STATE_STORE, GameEngine.gameState);
      // Category buttons are consecutive elements of layout 35 starting at 63: category 0 is
      // element 63 and category 2 is element 65.
      tapElement(35, 63 + category, 0, 0);
      assertEquals(category, GameEngine.storeCategory);
      frames(10);
      // Pressing 2 four times moves the selection up before 8 is pressed item times, so item
      // counts from the top of the list: item 1 is the second entry.
      for (int i = 0; i < 4; i++) {
         key(KeyEvent.KEYCODE_2);
      }
      for (int i = 0; i < item; i++) {
         key(KeyEvent.KEYCODE_8);
      }
      key(KeyEvent.KEYCODE_5);
      assertTrue(GameEngine.confirmShown);
   }

   /** The box's buttons (layout 40): 4 coins, 8 cash, 5 OK once unpaid. */
   private void tapBox(int element) {
      tapElement(40, element, 0, 0);
   }

   @Test
   public void buyingWithCoinsTakesThePriceAndOwnsTheItemAlsoAfterARestart() {
      // Weapons, the first item: the blade (item 8, 300 coins).
      toPurchaseBox(0, 0);
      // Read once the box is open and before paying, so the drop checked below is the price alone:
      // 300.
      int coins = GameEngine.getBalance("Coin");
      tapBox(4);
      assertFalse(GameEngine.confirmShown);
      assertTrue(GameEngine.isOwned(8));
      assertEquals(coins - 300, GameEngine.getBalance("Coin"));
      // The game is destroyed and restarted in a new process, so the ownership and balance checked
      // next must come from stored data and not from memory.
      destroy();
      newProcess();
      toMainMenu();
      assertTrue(GameEngine.isOwned(8));
      assertEquals(coins - 300, GameEngine.getBalance("Coin"));
   }

   @Test
   public void aCashPurchaseOwnsTheItemOnlyWhenTheServerAnswersPaid() {
      // Charms, the first item: the power charm (item 25).
      toPurchaseBox(1, 0);
      tapBox(8);
      // Unpaid (the server's default): the box says so and the item stays locked.
      assertTrue(waitFor(() -> GameEngine.boxKind == IapManager.STATE_FAILED && GameEngine.confirmShown, 100));
      frames(2);
      // The box's panel (layout 40 element 0) shows.
      assertEquals(0x202838, screen.getPixel(100, 100) & 0xFFFFFF);
      assertFalse(GameEngine.isOwned(25));
      // The first request names the product as "Cash_" followed by the item number, 25.
      assertTrue(server.getRequests().get(0).contains("product_code=Cash_25"));
      // OK closes the box; paid this time, the item is owned.
      tapBox(5);
      assertFalse(GameEngine.confirmShown);
      // Set after the box has closed and before it is reopened, so only the second purchase gets a
      // paid answer.
      server.setErrorCode(0);
      // Key 5 reopens the box for the item that is still selected.
      key(KeyEvent.KEYCODE_5);
      tapBox(8);
      assertTrue(waitFor(() -> !GameEngine.confirmShown, 100));
      assertTrue(GameEngine.isOwned(25));
   }

   @Test
   public void aPaidAnswerThatComesAfterItsPurchaseTimedOutOwnsNothing() {
      // Armour: the shield (item 30), then the helmet (31). The slow server answers the shield
      // paid after its purchase timed out, while the helmet's purchase waits for its own answer.
      System.setProperty("billing.purchase.timeout", "300");
      server.setErrorCode(0);
      server.setDelay(4000);
      toPurchaseBox(2, 0);
      tapBox(8);
      assertTrue(waitFor(() -> GameEngine.boxKind == IapManager.STATE_FAILED && GameEngine.confirmShown, 40));
      // The longer timeout lets the helmet's purchase wait for its own answer, and UNPAID makes
      // that answer unpaid; the late paid answer for the shield is then the only paid one.
      System.setProperty("billing.purchase.timeout", "20000");
      server.setErrorCode(BillingServer.UNPAID);
      tapBox(5);
      // Key 8 moves from the shield to the next entry, the helmet.
      key(KeyEvent.KEYCODE_8);
      key(KeyEvent.KEYCODE_5);
      tapBox(8);
      assertTrue(GameEngine.purchaseBusy);
      assertTrue(waitFor(() -> !GameEngine.purchaseBusy, 400));
      // Both purchases reached the server, yet neither item is owned, so the late paid answer was
      // applied neither to the shield nor to the helmet.
      assertEquals(2, server.getRequests().size());
      assertFalse(GameEngine.isOwned(30));
      assertFalse(GameEngine.isOwned(31));
   }
}
