/*
 * Tests Amazon in-app purchases through PaymentFixture. setUp signs a store user in, sets a
 * three-product catalogue and starts the Amazon helper with the fixture as its listener. Each test
 * calls the helper, then waits with game.next or game.repairOf for the answer the SDK posts, while
 * the main looper runs. A successful pay ends with a server order on the amazon channel, verified,
 * delivered and fulfilled in the store, and no longer among the valid stored orders. Orders left
 * unverified are repaired by enterGame or by the retry timer, and each error path is checked by
 * its answer code.
 */
package com.dravorio.sdk.payment.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.dravorio.sdk.amazon.payment.PZAmazonHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.PaymentFixture;
import com.dravorio.sdk.payment.PaymentFixture.Answer;
import com.dravorio.sdk.payment.google.db.OperateDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonPaymentTest {

    private PaymentFixture game;
    /**
     * The helper is a singleton shared by every test, so tests that start its timer clear it with
     * PaymentFixture.restart.
     */
    private final PZAmazonIabHelper iap = PZAmazonIabHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        game = new PaymentFixture();
        PurchasingService.signIn("amzn-user-1", "GB");
        // The third product's price, Free, contains no number; it is used to check a product the
        // server cannot price.
        PurchasingService.setCatalogue(
                new Product("amz_gem_100", "100 gems", "A pile of gems", "£1.99"),
                new Product("amz_gem_500", "500 gems", "A heap of gems", "£4.99"),
                new Product("amz_gift", "Gift", "Priced by the store", "Free"));
        iap.initAmazon(game.activity, game);
    }

    @Test
    public void productsAreListedInLocalPricesThenOneIsBoughtVerifiedAndFulfilled() throws Exception {
        // Products come back in the requested order. Amount and currency come from the localized
        // price; for example, £1.99 gives amount 1.99 and currency GBP.
        iap.localizedProducts(List.of("amz_gem_100", "amz_gift", "amz_gem_500"));
        Answer listed = game.next("products");
        assertEquals(listed.msg, 0, listed.code);
        List<PZProduct> products = listed.products;
        assertEquals(3, products.size());
        assertEquals("£1.99", products.get(0).getPrice());
        assertEquals(1.99f, products.get(0).getAmount(), 0.001f);
        assertEquals("GBP", products.get(0).getCurrency());
        assertEquals(4.99f, products.get(2).getAmount(), 0.001f);
        // the server can't read "Free": the product still comes, without amount and currency
        assertEquals("amz_gift", products.get(1).getProductId());
        assertEquals("Free", products.get(1).getPrice());
        assertEquals(0f, products.get(1).getAmount(), 0f);
        assertNull(products.get(1).getCurrency());

        // The store approves the next purchase, so pay runs through to verification.
        PurchasingService.approveNextPurchase();
        iap.pay(game.activity, PaymentFixture.product("amz_gem_100"));

        Answer paid = game.next("pay");
        assertEquals(paid.msg, 0, paid.code);
        PZOrder order = paid.order;
        assertEquals("amazon", game.server.getOrder(order.getOrderId()).getString("channel"));
        // The receipt carries the signed-in store user.
        assertTrue(order.getReceipt().contains("amzn-user-1"));
        assertTrue(game.server.isDelivered(order.getOrderId()));
        assertTrue(PurchasingService.isFulfilled(order.getTransactionId()));
        // Once verified and fulfilled, the order drops out of the valid stored orders.
        assertFalse(OperateDatabase.getInstance().queryValidOrders().contains(order));
    }

    @Test
    public void enterGameRepairsPaidPurchasesThatWereNotVerifiedAndFulfilsEachOne() throws Exception {
        List<PZOrder> orders = new ArrayList<>();
        for (String sku : new String[]{"amz_gem_100", "amz_gem_500"}) {
            // Each order is stored without a receipt, as pay stores it before the purchase.
            PZOrder order = game.storedOrder(sku, "amazon", null);
            PurchasingService.approveNextPurchase();
            // paid, then the game closed before the purchase was verified
            PZAmazonHelper.getInstance().startPurchase(game.activity, sku, order.getOrderId(), (code, msg, p) -> { });
            ShadowLooper.idleMainLooper();
            orders.add(order);
        }

        // Both paid purchases are repaired, but their answers may arrive in either order. repairOf
        // copes with this by keeping the other order's answer for its own call.
        iap.enterGame();
        for (PZOrder order : orders) {
            Answer repaired = game.repairOf(order);
            assertEquals(0, repaired.code);
            assertTrue(game.server.isDelivered(order.getOrderId()));
            assertTrue(PurchasingService.isFulfilled(repaired.order.getTransactionId()));
        }
        // Clears the purchase and any retry timer, so the timer cannot verify orders from later
        // tests.
        PaymentFixture.restart(iap);
    }

    @Test
    public void theRetryTimerVerifiesAStoredPaidOrderWithNoPurchasePending() throws Exception {
        // This order already holds a receipt, so the retry timer alone, started with no purchase
        // pending, must verify it.
        PZOrder order = game.storedOrder("amz_gem_100", "amazon", "{\"receipt_id\":\"r-1\"}");
        assertEquals(0, game.repairByRetryTimer(iap, iap::startTimer, order).code);
    }

    @Test
    public void failuresReachTheGameWithTheirCodes() throws Exception {
        // An empty product list is answered with 59001 and no products.
        iap.localizedProducts(Collections.emptyList());
        Answer none = game.next("products");
        assertEquals(59001, none.code);
        assertNull(none.products);

        // The server refuses one price request, which gives 10000; the repeated request then
        // succeeds.
        game.server.refuseNext("/payment/price", 1);
        iap.localizedProducts(List.of("amz_gem_500"));
        assertEquals(10000, game.next("products").code);
        iap.localizedProducts(List.of("amz_gem_500"));
        assertEquals(0, game.next("products").code);
        // A product missing from the catalogue gives 59003. An unapproved purchase then gives
        // 59002, and a refused order request gives 10000.
        iap.pay(game.activity, PaymentFixture.product("amz_not_sold"));
        assertEquals(59003, game.next("pay").code);

        iap.pay(game.activity, PaymentFixture.product("amz_gem_500"));
        assertEquals(59002, game.next("pay").code);

        game.server.refuseNext("/payment/order", 1);
        iap.pay(game.activity, PaymentFixture.product("amz_gem_500"));
        assertEquals(10000, game.next("pay").code);
    }
}
