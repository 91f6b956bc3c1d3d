/*
 * Robolectric tests drive PZHuaweiIapHelper through a PaymentFixture game and through IapClient,
 * whose catalogue, sign-in state and next purchase approval each test sets. Each test calls init
 * first, so the helper's start-up work on the main looper has run. A purchase starts a screen for
 * result, which purchaseScreen waits for. The screen's result is then handed to
 * BaseAppLifecycle.onActivityResult, as the game's activity would hand it on. The helper's answers
 * are read back by kind through game.next. The tests then check the server's order record, its
 * delivery, the local order database and the purchase's consumption state in IapClient.
 */
package com.dravorio.sdk.payment.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.huawei.payment.HuaweiIAPHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PaymentFixture;
import com.dravorio.sdk.payment.PaymentFixture.Answer;
import com.dravorio.sdk.payment.google.db.OperateDatabase;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HuaweiPaymentTest {

    private PaymentFixture game;
    /**
     * One instance from getInstance serves every test in the class, so the repair test ends with
     * PaymentFixture.restart on it.
     */
    private final PZHuaweiIapHelper iap = PZHuaweiIapHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        game = new PaymentFixture();
        // Prices are whole numbers. The test expects 1990000 to come back as an amount of 1.99, a
        // factor of one million.
        IapClient.setCatalogue(new ProductInfo("hw_gem_100", "100 gems", 1990000, "EUR"),
                new ProductInfo("hw_gem_500", "500 gems", 4990000, "EUR"));
        // Signed in by default. The not-ready test turns this off around its own init.
        IapClient.setSignedIn(true);
    }

    private void init() {
        iap.initHWIap(game.activity, game);
        // Runs the tasks that init posted to the main looper, so the tests start after init has
        // finished.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void productIsBoughtVerifiedAndConsumed() throws Exception {
        init();
        iap.localizedProducts(List.of("hw_gem_100"));
        Answer products = game.next("products");
        assertEquals(1, products.products.size());
        assertEquals(1.99f, products.products.get(0).getAmount(), 0.001f);

        // Marks the next purchase in IapClient as paid.
        IapClient.approveNextPurchase();
        iap.pay(game.activity, PaymentFixture.product("hw_gem_100"));
        // The game's activity forwards the purchase screen's result.
        IntentForResult screen = purchaseScreen();
        // The request code is taken from the started screen, so the helper can match the result to
        // its own request.
        BaseAppLifecycle.onActivityResult(screen.requestCode, Activity.RESULT_OK, screen.intent);

        Answer paid = game.next("pay");
        // paid.msg is the assertion message, so a failure shows the helper's error text.
        assertEquals(paid.msg, 0, paid.code);
        PZOrder order = paid.order;
        assertEquals("huawei", game.server.getOrder(order.getOrderId()).getString("channel"));
        assertTrue(game.server.isDelivered(order.getOrderId()));
        // A verified and delivered order no longer appears among the valid orders in the local
        // database.
        assertFalse(OperateDatabase.getInstance().queryValidOrders().contains(order));
        // The store purchase is found through its developer payload, which carries the order id. A
        // consumption state of 1 is what the test expects once the purchase has been consumed.
        InAppPurchaseData bought = IapClient.getPurchases().stream()
                .filter(p -> order.getOrderId().equals(p.getDeveloperPayload())).findFirst().get();
        assertEquals(1, bought.getConsumptionState());
    }

    @Test
    public void enterGameRepairsPaidPurchasesThatWereNotVerifiedAndConsumesEachOne() throws Exception {
        init();
        List<PZOrder> orders = new ArrayList<>();
        for (String productId : new String[]{"hw_gem_100", "hw_gem_500"}) {
            PZOrder order = game.storedOrder(productId, "huawei", null);
            IapClient.approveNextPurchase();
            // paid, then the game closed before the purchase was verified
            HuaweiIAPHelper.getInstance().startPurchase(game.activity, productId, order.getOrderId(), (code, msg, p) -> { });
            IntentForResult screen = purchaseScreen();
            BaseAppLifecycle.onActivityResult(screen.requestCode, Activity.RESULT_OK, screen.intent);
            orders.add(order);
        }

        // enterGame has to find both paid purchases and repair each one.
        iap.enterGame();
        for (PZOrder order : orders) {
            // repairOf gives the fixture's repair answer for this order; 0 is success.
            assertEquals(0, game.repairOf(order).code);
            assertEquals(1, IapClient.getPurchases().stream()
                    .filter(p -> order.getOrderId().equals(p.getDeveloperPayload())).findFirst().get().getConsumptionState());
        }
        PaymentFixture.restart(iap);
    }

    @Test
    public void theRetryTimerVerifiesAStoredPaidOrderWithNoPurchasePending() throws Exception {
        init();
        // The stored order holds a receipt with a purchase token, and no purchase is pending in
        // IapClient. The order can then only be verified by the retry timer that startTimer
        // starts.
        PZOrder order = game.storedOrder("hw_gem_100", "huawei", "{\"purchaseToken\":\"t-1\"}");
        assertEquals(0, game.repairByRetryTimer(iap, iap::startTimer, order).code);
    }

    @Test
    public void notReadyRetriesInitAndUnknownProductAndRefusedOrderFail() throws Exception {
        // Init runs while signed out, so the helper is not ready. Signing in again afterwards
        // still leaves pay answering 58001.
        IapClient.setSignedIn(false);
        init();
        IapClient.setSignedIn(true);
        iap.pay(game.activity, PaymentFixture.product("hw_gem_100"));
        assertEquals(58001, game.next("pay").code);

        // Caches an empty catalogue, so pay fetches the whole one.
        iap.localizedProducts(List.of("hw_not_sold"));
        assertTrue(game.next("products").products.isEmpty());
        // Both attempts for an unsold product answer 58003, the second one as well as the first.
        iap.pay(game.activity, PaymentFixture.product("hw_not_sold"));
        assertEquals(58003, game.next("pay").code);
        iap.pay(game.activity, PaymentFixture.product("hw_not_sold"));
        assertEquals(58003, game.next("pay").code);

        // The server refuses the next /payment/order request, and pay reports that as 10000.
        game.server.refuseNext("/payment/order", 1);
        iap.pay(game.activity, PaymentFixture.product("hw_gem_100"));
        assertEquals(10000, game.next("pay").code);
    }

    /**
     * The purchase screen can start after pay returns. This method polls for it for up to 10
     * seconds, sleeping 20 ms and running the main looper each round, and fails if no screen
     * appears.
     */
    private IntentForResult purchaseScreen() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        IntentForResult screen = null;
        while (screen == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            screen = shadowOf(game.activity).getNextStartedActivityForResult();
        }
        assertNotNull("no purchase screen", screen);
        return screen;
    }
}
