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
      server = new BillingServer();
      System.setProperty("billing.server.url", server.getUrl());
   }

   @After
   public void stopTheBillingServer() {
      System.clearProperty("billing.server.url");
      System.clearProperty("billing.purchase.timeout");
      server.stop();
   }

   /** Main menu, its store entry, the category's button (layout 35's column), then the item by keys and its purchase box. */
   private void toPurchaseBox(int category, int item) {
      toMainMenu();
      firstEntry();
      for (int i = 0; i < levelEntries() + 2; i++) {
         key(KeyEvent.KEYCODE_8);
      }
      key(KeyEvent.KEYCODE_5);
      assertEquals(GameEngine.STATE_STORE, GameEngine.gameState);
      tap(100, 42 + 42 * category);
      assertEquals(category, GameEngine.storeCategory);
      frames(10);
      for (int i = 0; i < 4; i++) {
         key(KeyEvent.KEYCODE_2);
      }
      for (int i = 0; i < item; i++) {
         key(KeyEvent.KEYCODE_8);
      }
      key(KeyEvent.KEYCODE_5);
      assertTrue(GameEngine.confirmShown);
   }

   /** The box's second button (layout 40 element 8): pay in cash. */
   private void payCash() {
      tap(240, 180);
   }

   @Test
   public void buyingWithCoinsTakesThePriceAndOwnsTheItemAlsoAfterARestart() {
      // Weapons, the first item: the blade (item 8, 300 coins).
      toPurchaseBox(0, 0);
      int coins = GameEngine.getBalance("Coin");
      tap(240, 130);
      assertFalse(GameEngine.confirmShown);
      assertTrue(GameEngine.isOwned(8));
      assertEquals(coins - 300, GameEngine.getBalance("Coin"));
      destroy();
      // A new process: nothing is left in memory.
      GloftSPHF.gameMain = null;
      GameEngine.coins = GameEngine.START_COINS;
      GameEngine.upgrades = new int[64];
      toMainMenu();
      assertTrue(GameEngine.isOwned(8));
      assertEquals(coins - 300, GameEngine.getBalance("Coin"));
   }

   @Test
   public void aCashPurchaseOwnsTheItemOnlyWhenTheServerAnswersPaid() {
      // Charms, the first item: the power charm (item 25).
      toPurchaseBox(1, 0);
      payCash();
      // Unpaid (the server's default): the box says so and the item stays locked.
      assertTrue(waitFor(() -> GameEngine.boxKind == IapManager.STATE_FAILED && GameEngine.confirmShown, 100));
      frames(2);
      assertEquals(0x303050, screen.getPixel(100, 70) & 0xFFFFFF);
      assertFalse(GameEngine.isOwned(25));
      assertTrue(server.getRequests().get(0).contains("product_code=Cash_25"));
      // OK closes the box; paid this time, the item is owned.
      tap(240, 180);
      assertFalse(GameEngine.confirmShown);
      server.setErrorCode(0);
      key(KeyEvent.KEYCODE_5);
      payCash();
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
      payCash();
      assertTrue(waitFor(() -> GameEngine.boxKind == IapManager.STATE_FAILED && GameEngine.confirmShown, 40));
      System.setProperty("billing.purchase.timeout", "20000");
      server.setErrorCode(BillingServer.UNPAID);
      tap(240, 180);
      key(KeyEvent.KEYCODE_8);
      key(KeyEvent.KEYCODE_5);
      payCash();
      assertTrue(GameEngine.purchaseBusy);
      assertTrue(waitFor(() -> !GameEngine.purchaseBusy, 400));
      assertEquals(2, server.getRequests().size());
      assertFalse(GameEngine.isOwned(30));
      assertFalse(GameEngine.isOwned(31));
   }
}
