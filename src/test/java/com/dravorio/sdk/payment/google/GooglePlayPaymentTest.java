/*
 * Tests Google Play billing through PaymentFixture. setUp installs the Play services package and
 * sets a billing catalogue of two one-time products and one subscription. Prices are in micros, so
 * 1990000 is $1.99. setUp then starts the helper with the fixture as its listener. The tests buy
 * and consume a product and repair, on entering the game, an owned purchase whose order was stored
 * but not verified. They also walk through each failure path by its answer code.
 */
package com.dravorio.sdk.payment.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PaymentFixture;
import com.dravorio.sdk.payment.PaymentFixture.Answer;
import com.dravorio.sdk.payment.google.core.PayHelper;
import com.dravorio.sdk.payment.google.db.OperateDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPaymentTest {

    private PaymentFixture game;
    /**
     * The helper is a shared singleton, so the repair test disposes of it to stop its retry timer.
     */
    private final PZGooglePlayIAP iap = PZGooglePlayIAP.getInstance();

    @Before
    public void setUp() throws Exception {
        game = new PaymentFixture();
        game.installPackage("com.google.android.gms");
        BillingClient.setCatalogue(
                ProductDetails.inApp("gem_100", "100 gems", "A pile of gems", 1990000, "USD"),
                ProductDetails.inApp("gem_500", "500 gems", "A heap of gems", 4990000, "USD"),
                ProductDetails.subscription("vip_month", "VIP", "A month of VIP", 9990000, "USD"));
        iap.initGooglePlay(game.activity, false, game);
    }

    @Test
    public void productIsListedBoughtVerifiedAndConsumed() throws Exception {
        // A subscription is listed alongside a one-time product; vip_month's 9990000 micros give
        // an amount of 9.99.
        iap.localizedProducts(List.of("gem_100", "vip_month"));
        Answer products = game.next("products");
        assertEquals(0, products.code);
        assertEquals(2, products.products.size());
        assertEquals("$1.99", products.products.get(0).getPrice());
        assertEquals(9.99f, products.products.get(1).getAmount(), 0.001f);

        // The next purchase is approved as PURCHASED, so pay runs through to verification and
        // consumption.
        BillingClient.approveNextPurchase(Purchase.PurchaseState.PURCHASED);
        iap.pay(game.activity, PaymentFixture.product("gem_100"));

        Answer paid = game.next("pay");
        assertEquals(paid.msg, 0, paid.code);
        PZOrder order = paid.order;
        assertEquals("googleplay", game.server.getOrder(order.getOrderId()).getString("channel"));
        // The order is bound to the user that PaymentFixture signed in.
        assertEquals("user-1", order.getUserId());
        assertEquals(1.99f, order.getAmount(), 0.001f);
        // The receipt contains the order id.
        assertTrue(order.getReceipt().contains(order.getOrderId()));
        assertTrue(game.server.isDelivered(order.getOrderId()));
        assertFalse(OperateDatabase.getInstance().queryValidOrders().contains(order));
        // Consumption removes gem_100 from the owned purchases.
        assertTrue(BillingClient.getOwnedPurchases().stream().noneMatch(p -> p.getProducts().contains("gem_100")));
    }

    @Test
    public void enterGameRepairsAnOwnedUnverifiedPurchase() throws Exception {
        CompletableFuture<PZOrder> created = new CompletableFuture<>();
        // Stores a server order as pay would, then makes the store report it as owned, as if the
        // game stopped after payment.
        PayHelper.createOrderRequest(PaymentFixture.product("gem_500"), (code, msg, order) -> created.complete(order));
        PZOrder order = created.get(10, TimeUnit.SECONDS);
        assertTrue(OperateDatabase.getInstance().insertOrder(order) > 0);
        BillingClient.addOwnedPurchase("gem_500", order.getOrderId());

        iap.enterGame();

        // The repair for this order reports 0 and the server marks the order delivered.
        assertEquals(0, game.repairOf(order).code);
        assertTrue(game.server.isDelivered(order.getOrderId()));
        iap.dispose(); // stops the retry timer, which would verify other tests' orders
    }

    @Test
    public void failuresReachTheGameWithTheirCodes() throws Exception {
        iap.localizedProducts(Collections.emptyList());
        assertEquals(52001, game.next("products").code);

        // With no signed-in user, pay answers 21001. The user is restored for the rest of the
        // test.
        PZAccount.getInstance().setCurrentUserInfo(null);
        iap.pay(game.activity, PaymentFixture.product("gem_100"));
        assertEquals(21001, game.next("pay").code);
        PZAccount.getInstance().setCurrentUserInfo(new PZUserInfo("user-1"));

        // A product missing from the catalogue gives 52003. gem_100 with no approved purchase
        // gives 52002, and a refused order request gives 10000.
        iap.pay(game.activity, PaymentFixture.product("not_sold"));
        assertEquals(52003, game.next("pay").code);

        iap.pay(game.activity, PaymentFixture.product("gem_100"));
        assertEquals(52002, game.next("pay").code);

        game.server.refuseNext("/payment/order", 1);
        iap.pay(game.activity, PaymentFixture.product("gem_100"));
        assertEquals(10000, game.next("pay").code);

        BillingClient.setCatalogue(ProductDetails.inApp("gem_pending", "Gems", "Paid later", 990000, "USD"));
        // A purchase left PENDING is answered with 52006.
        BillingClient.approveNextPurchase(Purchase.PurchaseState.PENDING);
        iap.pay(game.activity, PaymentFixture.product("gem_pending"));
        assertEquals(52006, game.next("pay").code);

        BillingClient.setCatalogue(ProductDetails.inApp("gem_lost", "Gems", "Unverified", 990000, "USD"));
        // Two refused callbacks make verification fail, and the game gets 10000 with no order.
        // Exactly one gem_lost order stays among the valid stored orders.
        game.server.refuseNext("/payment/callback", 2);
        BillingClient.approveNextPurchase(Purchase.PurchaseState.PURCHASED);
        iap.pay(game.activity, PaymentFixture.product("gem_lost"));
        Answer lost = game.next("pay");
        assertEquals(10000, lost.code);
        assertNull(lost.order);
        assertEquals(1, OperateDatabase.getInstance().queryValidOrders().stream()
                .filter(o -> "gem_lost".equals(o.getProductId())).count());
    }
}
