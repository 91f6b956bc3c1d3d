/*
 * Tests Facebook cloud-gaming in-app purchases through PaymentFixture. setUp marks the purchase
 * library ready, gives it a two-product catalogue and starts the helper, then idles the main
 * looper. The tests list and buy a product and check the answers for unknown products, refused
 * orders and an empty catalogue. They also check pay before the library is ready, the retry timer
 * verifying a stored paid order, and enterGame while the library is not ready.
 */
package com.dravorio.sdk.payment.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravorio.sdk.facebook.payment.FacebookIAPHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.PaymentFixture;
import com.dravorio.sdk.payment.PaymentFixture.Answer;
import com.dravorio.sdk.payment.google.db.OperateDatabase;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookIapPaymentTest {

    private PaymentFixture game;
    /**
     * The helper is a shared singleton; tests that start its timer clear it with
     * PaymentFixture.restart.
     */
    private final PZFacebookIapHelper iap = PZFacebookIapHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        game = new PaymentFixture();
        InAppPurchaseLibrary.setReady(true);
        InAppPurchaseLibrary.setCatalogue(new JSONArray("["
                + "{\"productID\":\"fb_gem_100\",\"title\":\"100 gems\",\"price\":\"$1.99\",\"priceAmount\":1.99,\"priceCurrencyCode\":\"USD\"},"
                + "{\"productID\":\"fb_gem_500\",\"title\":\"500 gems\",\"price\":\"$4.99\",\"priceAmount\":4.99,\"priceCurrencyCode\":\"USD\"}]"));
        iap.initFBIap(game.activity, game);
        // Runs the main looper's pending tasks so the helper's start has finished before a test
        // uses it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void productIsListedBoughtVerifiedAndConsumed() throws Exception {
        iap.localizedProducts(List.of("fb_gem_100"));
        Answer listed = game.next("products");
        assertEquals(0, listed.code);
        assertEquals(1, listed.products.size());
        PZProduct product = listed.products.get(0);
        assertEquals("$1.99", product.getPrice());
        // Gives the listed product a payload in the same form PaymentFixture.product builds.
        product.setPayload("payload-fb_gem_100");

        InAppPurchaseLibrary.approveNextPurchase();
        iap.pay(game.activity, product);

        Answer paid = game.next("pay");
        assertEquals(paid.msg, 0, paid.code);
        PZOrder order = paid.order;
        // Orders on this path use the facebookcloud channel, and the amount matches the
        // catalogue's priceAmount of 1.99.
        assertEquals("facebookcloud", game.server.getOrder(order.getOrderId()).getString("channel"));
        assertEquals(1.99f, order.getAmount(), 0.001f);
        assertFalse(order.getTransactionId().isEmpty());
        assertTrue(game.server.isDelivered(order.getOrderId()));
        assertFalse(OperateDatabase.getInstance().queryValidOrders().contains(order));
        // Consumption is checked by finding no owned purchase whose developerPayload still holds
        // the order id.
        assertTrue(InAppPurchaseLibrary.getOwnedPurchases().stream()
                .noneMatch(p -> order.getOrderId().equals(p.optString("developerPayload"))));
    }

    @Test
    public void unknownProductsARefusedOrderAndAnEmptyCatalogueReachTheGame() throws Exception {
        // fetched when none is cached, then looked up in the cached catalogue
        iap.pay(game.activity, PaymentFixture.product("fb_not_sold"));
        assertEquals(53003, game.next("pay").code);
        iap.pay(game.activity, PaymentFixture.product("fb_not_sold"));
        assertEquals(53003, game.next("pay").code);

        // A refused order request reaches the game as 10000.
        game.server.refuseNext("/payment/order", 1);
        iap.pay(game.activity, PaymentFixture.product("fb_gem_100"));
        assertEquals(10000, game.next("pay").code);

        // An empty catalogue with a null product list is answered with 50001 and no products.
        InAppPurchaseLibrary.setCatalogue(new JSONArray());
        iap.localizedProducts(null);
        Answer listed = game.next("products");
        assertEquals(50001, listed.code);
        assertNull(listed.products);
    }

    @Test
    public void payBeforeTheLibraryIsReadyIs53001AndStartsItAgain() throws Exception {
        // The helper is marked uninitialised and the library is not ready, so pay answers 53001
        // and isInit stays false.
        FacebookIAPHelper.getInstance().isInit = false;
        InAppPurchaseLibrary.setReady(false);
        iap.pay(game.activity, PaymentFixture.product("fb_gem_500"));
        assertEquals(53001, game.next("pay").code);
        assertFalse(FacebookIAPHelper.getInstance().isInit);

        // With the library ready again, the next pay still answers 53001, but it starts the
        // library, so isInit becomes true.
        InAppPurchaseLibrary.setReady(true);
        iap.pay(game.activity, PaymentFixture.product("fb_gem_500"));
        assertEquals(53001, game.next("pay").code);
        assertTrue(FacebookIAPHelper.getInstance().isInit);

        // ready now: the purchase reaches the library, and unpaid it is a library error
        iap.pay(game.activity, PaymentFixture.product("fb_gem_500"));
        assertEquals(53005, game.next("pay").code);
        // the same answer to a purchase started without a listener is dropped
        FacebookIAPHelper.getInstance().startPurchase(game.activity, "fb_gem_500", "no-listener", null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theRetryTimerVerifiesAStoredPaidOrderWithNoPurchasePending() throws Exception {
        // The stored order already holds a receipt, so verifying it is left to the retry timer.
        PZOrder order = game.storedOrder("fb_gem_100", "facebookcloud", "{\"paymentID\":\"7\"}");
        assertEquals(0, game.repairByRetryTimer(iap, iap::startTimer, order).code);
    }

    @Test
    public void enterGameWhileTheLibraryIsNotReadyDoesNothing() throws Exception {
        InAppPurchaseLibrary.setReady(false);
        iap.enterGame();
        // Clears any purchase and retry timer enterGame left, so only its queued answer remains to
        // be seen.
        PaymentFixture.restart(iap);
        // Waits up to 10 seconds for a task to be queued on the main looper.
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(5);
        // the error answer runs on the main looper without an exception
        ShadowLooper.idleMainLooper();
    }
}
