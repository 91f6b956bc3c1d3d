package com.dravorio.sdk.payment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dravorio.sdk.PZConfig;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.PZPlayer;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.payment.google.core.PayHelper;
import com.dravorio.sdk.payment.google.db.OperateDatabase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import paymentserver.PaymentServer;

/**
 * The game's side of a payment test: an activity, the SDK started against the stand-in payment
 * server, a signed-in user and a player, and a listener that queues what the SDK answers.
 */
public class PaymentFixture implements GlobalPayListener {

    /** One answer of the SDK: its kind (products, pay, repair, purchased), code, message and data. */
    public static class Answer {
        public final String kind;
        public final int code;
        public final String msg;
        public final PZOrder order;
        public final List<PZProduct> products;

        Answer(String kind, int code, String msg, PZOrder order, List<PZProduct> products) {
            this.kind = kind;
            this.code = code;
            this.msg = msg;
            this.order = order;
            this.products = products;
        }
    }

    public final Activity activity;
    public final PaymentServer server;
    private final LinkedBlockingQueue<Answer> answers = new LinkedBlockingQueue<>();
    private final List<Answer> otherRepairs = new ArrayList<>();

    public PaymentFixture() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = PaymentServer.shared();
        PZPlatform.getInstance().init(activity, new PZConfig("game-1", "callback-1", "official", 1, server.getBaseUrl()));
        PZAccount.getInstance().setCurrentUserInfo(new PZUserInfo("user-1"));
        PZPlatform.enterGame(new PZPlayer("player-1", "server-1"));
    }

    public void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    public static PZProduct product(String productId) {
        PZProduct product = new PZProduct();
        product.setProductId(productId);
        product.setPayload("payload-" + productId);
        return product;
    }

    /**
     * @return an order the server issued on the channel, stored as pay does; with a receipt, as
     * after its purchase was paid and consumed but not verified
     */
    public PZOrder storedOrder(String productId, String channel, String receipt) throws Exception {
        CompletableFuture<PZOrder> created = new CompletableFuture<>();
        PayHelper.createOrderRequest(product(productId), channel, (code, msg, order) -> created.complete(order));
        PZOrder order = created.get(10, TimeUnit.SECONDS);
        if (receipt != null) {
            order.setTransactionId("txn-" + order.getOrderId());
            order.setReceipt(receipt);
        }
        assertTrue(OperateDatabase.getInstance().insertOrder(order) > 0);
        return order;
    }

    /**
     * As after the game restarted: the store's helper holds no purchase and runs no retry timer,
     * whose passes would otherwise verify other tests' orders.
     */
    public static void restart(Object iap) throws Exception {
        for (String name : new String[]{"mPurchase", "timer"}) {
            Field field = iap.getClass().getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(iap) instanceof Timer) {
                ((Timer) field.get(iap)).cancel();
            }
            field.set(iap, null);
        }
    }

    /**
     * Restarts the store's helper and starts only its retry timer, which stops again once it has
     * verified the stored order.
     * @return the repair answer for the order
     */
    public Answer repairByRetryTimer(Object iap, Runnable startTimer, PZOrder order) throws Exception {
        restart(iap);
        startTimer.run();
        Answer repaired = repairOf(order);
        restart(iap);
        return repaired;
    }

    /**
     * @return the repair answer for the order. Those for other orders, which may come first, are
     * kept for their own call.
     */
    public Answer repairOf(PZOrder order) throws InterruptedException {
        for (Answer kept : otherRepairs) {
            if (order.getOrderId().equals(kept.order.getOrderId())) {
                otherRepairs.remove(kept);
                return kept;
            }
        }
        Answer repaired = next("repair");
        while (!order.getOrderId().equals(repaired.order.getOrderId())) {
            otherRepairs.add(repaired);
            repaired = next("repair");
        }
        return repaired;
    }

    /**
     * @return the next answer of the given kind, skipping others; fails after 10 s. The main
     * looper runs meanwhile, as the game's UI thread would.
     */
    public Answer next(String kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Answer answer = answers.poll(20, TimeUnit.MILLISECONDS);
            if (answer != null && answer.kind.equals(kind)) {
                return answer;
            }
        }
        assertNotNull("no " + kind + " answer", null);
        return null;
    }

    @Override
    public void onLocalizedProducts(int code, String msg, List<PZProduct> products) {
        answers.add(new Answer("products", code, msg, null, products));
    }

    @Override
    public void onPayFinish(int code, String msg, PZOrder order) {
        answers.add(new Answer("pay", code, msg, order, null));
    }

    @Override
    public void onRepairOrder(int code, String msg, PZOrder order) {
        answers.add(new Answer("repair", code, msg, order, null));
    }

    @Override
    public void onPurchasedFinish(PZOrder order) {
        answers.add(new Answer("purchased", 0, null, order, null));
    }
}
