/*
 * Robolectric tests drive PZSamsungIabHelper through a PaymentFixture game and through IapHelper,
 * whose catalogue and next payment approval the tests set. setUp initialises the helper before
 * every test. Unlike the Huawei flow, no purchase screen has to be answered: a pay call finishes
 * with its answer ready for game.next. A purchase counts as consumed once no owned item in
 * IapHelper carries the order id as its pass-through parameter.
 */
package com.dravorio.sdk.payment.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PaymentFixture;
import com.dravorio.sdk.payment.PaymentFixture.Answer;
import com.dravorio.sdk.payment.google.db.OperateDatabase;
import com.dravorio.sdk.samsung.payment.PZSamsungHelper;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SamsungPaymentTest {

    private PaymentFixture game;
    private final PZSamsungIabHelper iap = PZSamsungIabHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        game = new PaymentFixture();
        // Each product has a numeric price, 1.99, and a display price, "$1.99". The test expects
        // these back as getAmount and getPrice.
        IapHelper.setCatalogue(
                IapHelper.product("sam_gem_100", "100 gems", 1.99, "$1.99", "USD"),
                IapHelper.product("sam_gem_500", "500 gems", 4.99, "$4.99", "USD"));
        iap.initSamsung(game.activity, game);
    }

    @Test
    public void payFailuresReachTheGameWithTheirCodes() throws Exception {
        // An unsold product answers 59003, and a second try answers the same.
        iap.pay(game.activity, PaymentFixture.product("sam_not_sold"));
        assertEquals(59003, game.next("pay").code);
        iap.pay(game.activity, PaymentFixture.product("sam_not_sold"));
        assertEquals(59003, game.next("pay").code);

        // One refused /payment/order request makes pay answer 10000.
        game.server.refuseNext("/payment/order", 1);
        iap.pay(game.activity, PaymentFixture.product("sam_gem_100"));
        assertEquals(10000, game.next("pay").code);
    }

    @Test
    public void enterGameRepairsPaidPurchasesThatWereNotVerifiedAndConsumesEachOne() throws Exception {
        List<PZOrder> orders = new ArrayList<>();
        for (String productId : new String[]{"sam_gem_100", "sam_gem_500"}) {
            PZOrder order = game.storedOrder(productId, "samsung", null);
            IapHelper.approveNextPayment();
            // paid, then the game closed before the purchase was verified
            PZSamsungHelper.getInstance().startPurchase(game.activity, productId, order.getOrderId(), (code, msg, p) -> { });
            orders.add(order);
        }

        iap.enterGame();
        for (PZOrder order : orders) {
            assertEquals(0, game.repairOf(order).code);
            // A consumed purchase leaves no owned item whose pass-through parameter is this
            // order's id.
            assertTrue(IapHelper.getOwnedItems().stream().noneMatch(item -> item.getPassThroughParam().equals(order.getOrderId())));
        }
        PaymentFixture.restart(iap);
    }

    @Test
    public void theRetryTimerVerifiesAStoredPaidOrderWithNoPurchasePending() throws Exception {
        // The stored order's receipt holds a purchase id, and no payment is pending, so only the
        // retry timer can verify it.
        PZOrder order = game.storedOrder("sam_gem_100", "samsung", "{\"mPurchaseId\":\"p-1\"}");
        assertEquals(0, game.repairByRetryTimer(iap, iap::startTimer, order).code);
    }

    @Test
    public void productIsListedBoughtVerifiedAndConsumed() throws Exception {
        iap.localizedProducts(List.of("sam_gem_500"));
        Answer products = game.next("products");
        assertEquals(0, products.code);
        assertEquals(1, products.products.size());
        assertEquals("$4.99", products.products.get(0).getPrice());
        assertEquals(4.99f, products.products.get(0).getAmount(), 0.001f);

        IapHelper.approveNextPayment();
        iap.pay(game.activity, PaymentFixture.product("sam_gem_500"));

        Answer paid = game.next("pay");
        assertEquals(paid.msg, 0, paid.code);
        PZOrder order = paid.order;
        assertEquals("samsung", game.server.getOrder(order.getOrderId()).getString("channel"));
        // The receipt contains the order id, which the purchase carried as its pass-through
        // parameter.
        assertTrue(order.getReceipt().contains(order.getOrderId()));
        assertTrue(game.server.isDelivered(order.getOrderId()));
        assertFalse(OperateDatabase.getInstance().queryValidOrders().contains(order));
        assertTrue(IapHelper.getOwnedItems().stream().noneMatch(item -> item.getPassThroughParam().equals(order.getOrderId())));
    }
}
