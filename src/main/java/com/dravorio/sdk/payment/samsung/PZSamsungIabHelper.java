/*
 * Runs in-app purchases through Samsung billing for the game SDK. It loads product details,
 * creates a server order, stores it in a local database and launches the Samsung purchase, then
 * verifies the result with the server and consumes the purchase on success. New buys flow pay →
 * startPurchase → processPurchases, while enterGame's purchase query feeds older unconsumed
 * purchases into processPurchases as repairs, and both reach verifyOrder. A repeating timer
 * started by enterGame retries consuming mPurchase and re-verifies stored orders. initSamsung must
 * run first, since the other methods read its context and listener.
 */
package com.dravorio.sdk.payment.samsung;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.analyze.PZRUMHelper;
import com.dravorio.sdk.payment.GlobalPayListener;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.google.core.PayHelper;
import com.dravorio.sdk.payment.google.db.OperateDatabase;
import com.dravorio.sdk.samsung.payment.PZSamsungHelper;
import com.dravorio.sdk.samsung.payment.SamsungProductInfo;
import com.dravorio.sdk.samsung.payment.SamsungPurchase;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.OkHttpUtils;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZNetUtils;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A single shared instance is created by the holder class, and its fields are read and written
 * from UI callbacks, executor tasks and the timer thread.
 */
public class PZSamsungIabHelper {
    private static final String TAG = "PZSamsungIabHelper";

    /**
     * Created once by startTimer; null means the periodic task has not been scheduled yet.
     */
    private Timer timer;
    /**
     * Acts as a busy flag for pay. It is true from the start of a payment until the product lookup
     * or order creation callback finishes, so a second pay call in that window returns with no
     * callback.
     */
    private boolean mDisposed = false;

    /**
     * Order currently being verified from processPurchases; handleValidOrders skips an equal
     * stored order so the same order is not verified twice at once.
     */
    private PZOrder mProcessOrder;
    /**
     * Last unconsumed purchase seen by processPurchases. The timer keeps trying to consume it and
     * clears it only when consumption reports code 0.
     */
    private SamsungPurchase mPurchase;
    /** Each processed purchase by its order id, so verifyOrder consumes the verified order's own. */
    private final Map<String, SamsungPurchase> mOrderPurchases = new ConcurrentHashMap<>();
    /**
     * Result code and server message of the last verification, held only until they are sent to
     * the RUM trace and then reset to null.
     */
    private String ret_code, msg;
    /**
     * Product details from the last successful query; pay searches this list before asking Samsung
     * again.
     */
    private List<SamsungProductInfo> productInfos;
    public GlobalPayListener mPaymentListener;
    public Context mContext;

    private PZSamsungIabHelper() {

    }

    public static PZSamsungIabHelper getInstance() {
        return SamsungIabHolder.INSTANCE;
    }

    /**
     * Must run before the other methods: it sets the listener and context they read, and prepares
     * the local order database that tracks orders between creation and verification.
     */
    public void initSamsung(Activity activity, GlobalPayListener listener) {
        mPaymentListener = listener;
        mContext = activity;
        OperateDatabase.getInstance().createDbHelper(mContext);
        PZSamsungHelper.getInstance().init(activity);
    }

    public void enterGame() {
        try {
            // Queries purchases still held by the user off the calling thread. Unconsumed ones are
            // verified as repairs, so the game hears a successful result through onRepairOrder
            // rather than onPayFinish.
            ThreadPoolManager.EXECUTOR.execute(() -> {
                PZSamsungHelper.getInstance().getPurchases(PZPlatform.getInstance().getActivity(), (code, msg, infos) -> {
                    if (code == 0 && infos != null && infos.size() > 0) {
                        processPurchases(infos, true);
                    }
                });
            });
            // Schedules the retry timer; later calls leave the existing timer running.
            startTimer();
        } catch (Throwable e) {
            Logger.d("IAP localizedProducts", "getPurchases error:" + e.getMessage());
        }
    }

    public void localizedProducts(List<String> productIds) {
        Logger.d("IAP localizedProducts", "productIds=" + productIds);
        // Without initSamsung there is no context or listener, so the query is skipped and only
        // logged.
        if (mContext != null && mPaymentListener != null) {
            PZSamsungHelper.getInstance().localizedProducts(mContext, productIds, (code, msg, infos) -> {
                if (code == 0) {
                    List<PZProduct> products = new ArrayList<>();
                    // The cache keeps the full result, not the filtered list, so pay can match any
                    // product Samsung returned.
                    productInfos = infos;
                    for (SamsungProductInfo info : infos) {
                        // A null or empty id list keeps every returned product; otherwise only
                        // requested ids reach the game. For example, ids [a] with results a and b
                        // yield only a.
                        if (productIds == null || productIds.size() == 0 || productIds.contains(info.getProductID())) {
                            PZProduct product = new PZProduct();
                            product.setProductId(info.getProductID());
                            product.setCurrency(info.getPriceCurrencyCode());
                            product.setTitle(info.getTitle());
                            product.setPrice(info.getPrice());
                            product.setAmount(info.getAmount());

                            products.add(product);
                        }
                    }
                    mPaymentListener.onLocalizedProducts(code, msg, products);
                } else {
                    // Failures pass Samsung's code and message through with a null product list.
                    mPaymentListener.onLocalizedProducts(code, msg, null);
                }
            });
        } else {
            Logger.d("IAP localizedProducts", "init error");
        }
    }

    public void pay(Activity activity, PZProduct product) {
        if (!isInited()) {
            if (mPaymentListener != null) {
                mPaymentListener.onPayFinish(59001, "Samsung init failed", null);
            }
            return;
        }
        Log.d(TAG, "Execute Samsung pay method. product=" + product.toString());
        // A payment already in progress makes this call return silently, with no listener
        // callback.
        if (mDisposed) {
            return;
        }
        mDisposed = true;
        // Both an account user id and a player id are required; if either is missing, the call
        // reports 21001 and clears the busy flag so the game can retry.
        if (TextUtils.isEmpty(PZAccount.getInstance().getCurrentUserInfo().getUserId()) || TextUtils.isEmpty(PZPlatform.getPlayer().getPlayerId())) {
            Logger.i("User not login or not enter game.");
            Analyze.tracePurchaseDetail("login", "Not login or not enter game !", null);
            if (mPaymentListener != null) {
                mPaymentListener.onPayFinish(21001, "User not login or not enter game !", null);
            }
            mDisposed = false;
            return;
        }
        // Cached product details are used when present. Only an empty cache triggers a fresh query
        // of all products, which also refills the cache.
        if (productInfos != null && productInfos.size() != 0) {
            for (SamsungProductInfo info : productInfos) {
                if (info.getProductID().equals(product.getProductId())) {
                    // The busy flag stays set here; startPurchase clears it when order creation
                    // answers.
                    startPurchase(product);
                    return;
                }
            }
            if (mPaymentListener != null) {
                mPaymentListener.onPayFinish(59003, "No product with pid" + product.getProductId() + " found in Samsung", null);
            }
            mDisposed = false;
        } else {
            PZSamsungHelper.getInstance().localizedProducts(activity, null, new PZSamsungHelper.PZProductsListener() {
                @Override
                public void onQueryAllProducts(int code, String msg, List<SamsungProductInfo> productInfos) {
                    // A failed query and a product that is not found both report 59003, with the
                    // busy flag cleared first.
                    if (code == 0 && productInfos != null) {
                        PZSamsungIabHelper.this.productInfos = productInfos;
                        for (SamsungProductInfo info : productInfos) {
                            if (info.getProductID().equals(product.getProductId())) {
                                startPurchase(product);
                                return;
                            }
                        }
                        mDisposed = false;
                        if (mPaymentListener != null) {
                            mPaymentListener.onPayFinish(59003, "No product with pid" + product.getProductId() + " found in Samsung", null);
                        }
                    } else {
                        mDisposed = false;
                        if (mPaymentListener != null) {
                            mPaymentListener.onPayFinish(59003, "No product with pid" + product.getProductId() + " found in Samsung", null);
                        }
                    }

                }
            });
        }
    }

    private void startPurchase(PZProduct product) {
        // Asks the server for an order on the samsung channel. The order id is handed to Samsung
        // with the purchase so the purchase can later be matched to the stored order.
        PayHelper.createOrderRequest(product, "samsung", (code, msg, order) -> {
            if (code == 0 && order != null) {
                // The order is stored locally before the Samsung purchase starts, so an
                // interrupted payment can be re-verified later by the timer. A zero or negative
                // insert result stops here with 10001.
                if (OperateDatabase.getInstance().insertOrder(order) <= 0) {
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(10001, "Insert local order failed !", null);
                    }
                    mDisposed = false;
                    return;
                }
                PZSamsungHelper.getInstance().startPurchase(PZPlatform.getInstance().getActivity(), product.getProductId(), order.getOrderId(), new PZSamsungHelper.PZPurchaseListener() {
                    @Override
                    public void onPurchaseFinished(int code, String msg, SamsungPurchase purchase) {
                        if (code == 0 && purchase != null) {
                            Logger.d("IAP purchaseFinished:" + purchase.toJSONString());
                            List<SamsungPurchase> infos = new ArrayList<>();
                            infos.add(purchase);
                            // A successful purchase takes the same path as restored ones, but as a
                            // first-time verification that reports through onPayFinish.
                            processPurchases(infos, false);
                        } else if (mPaymentListener != null) {
                            // Any Samsung failure passes its code and message to the game
                            // unchanged.
                            mPaymentListener.onPayFinish(code, msg, null);
                        }

                    }
                });
            } else {
                // Cleared before the game hears, so it can pay again from onPayFinish.
                mDisposed = false;
                if (mPaymentListener != null) {
                    mPaymentListener.onPayFinish(code, msg, null);
                }
            }
            // Runs on every path of this callback, so the busy flag clears as soon as order
            // creation answers, while the Samsung purchase may still be running.
            mDisposed = false;
        });
    }

    /**
     * Consumed purchases are skipped. Verification consumes each order's own purchase, and
     * mPurchase keeps the last unconsumed one until the timer consumes it.
     */
    private void processPurchases(final List<SamsungPurchase> purchaseList, final boolean isRepair) {
        for (final SamsungPurchase purchase : purchaseList) {
            if (!purchase.getIsConsumed()) {
                mPurchase = purchase;
                // Updates the stored order from the purchase and then looks the order up by that
                // purchase. With no matching order, nothing is verified or reported, though
                // mPurchase still points at the purchase for the timer.
                Log.d(TAG, "Update order count = " + OperateDatabase.getInstance().updateOrder(purchase));
                final PZOrder order = OperateDatabase.getInstance().queryOrder(purchase);
                if (order != null) {
                    // Kept under the order id so verifyOrder consumes exactly this purchase even
                    // after mPurchase has moved on to a later one.
                    mOrderPurchases.put(order.getOrderId(), purchase);
                    ThreadPoolManager.EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Marks the order as in flight for handleValidOrders; the mark is
                            // cleared after verifyOrder returns.
                            mProcessOrder = order;
                            if (isRepair) {
                                // A repair verification reports only success, through
                                // onRepairOrder; a new purchase reports every outcome through
                                // onPayFinish.
                                verifyOrder(mContext, order, true, 0);
                            } else {
                                verifyOrder(mContext, order, false, 1);
                            }
                            mProcessOrder = null;
                        }
                    });
                    // The game is told about the purchase here, before server verification, which
                    // runs on the executor and reports separately.
                    if (mPaymentListener != null) {
                        mPaymentListener.onPurchasedFinish(order);
                    }
                }
            }
        }
    }

    /**
     * Synchronized, so verifications from processPurchases and the timer run one at a time and the
     * shared ret_code and msg fields are not mixed. The server request runs on the calling thread,
     * which is why callers use executors.
     */
    public synchronized void verifyOrder(Context context, PZOrder order, boolean isRepair, int isFirst) {
        Log.d(TAG, "verifyOrder ==isRepair= " + isRepair);
        Map<String, Object> data = formatRequestData(order);
        // is_first is 1 for a new purchase and 0 for a repair, and the same value goes into the
        // trace detail below.
        data.put("is_first", isRepair ? 0 : 1);

        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("order_id", order.getOrderId());
        detail.put("transaction_id", order.getTransactionId());
        detail.put("is_first", !isRepair ? 1 : 0);
        PZRUMHelper.getInstance().traceAPIRequestCallback(detail);

        String result = PayHelper.verifyOrderRequest(data);
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject res = new JSONObject(result);
                int code = res.optInt("code");
                String message = res.optString("message");

                // Code 0 or 30008 deletes the local record, so the timer stops re-verifying the
                // order; any other code keeps it for another attempt.
                if (code == 0 || code == 30008) {
                    OperateDatabase.getInstance().deleteOrder(order.getOrderId());
                }
                if (code == 0) {
                    try {
                        // Removing the entry hands over this order's own purchase. For orders
                        // re-verified from the database with no recorded purchase, null is passed.
                        PZSamsungHelper.getInstance().consumePurchase(mContext, mOrderPurchases.remove(order.getOrderId()), null);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    Analyze.tracePayment(context, order);
                }

                // A failed repair sends no callback; the stored order is tried again on a later
                // tick unless it was deleted above.
                if (isRepair) {
                    if (code == 0) {
                        if (mPaymentListener != null) {
                            mPaymentListener.onRepairOrder(code, "Repair order successful !", order);
                        }
                    }
                } else {
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(code, message, order);
                    }
                }

                ret_code = String.valueOf(code);
                // msg is read from the msg key, while the callback above used the message key.
                msg = res.optString("msg");
            } catch (Throwable ex) {
                ex.printStackTrace();
                // After a parse failure, ret_code keeps its previous value, which is null after
                // the reset below.
                msg = "JSONException: Cause=" + ex.getCause() + ", Message=" + ex.getMessage();
                if (!isRepair) {
                    mPaymentListener.onPayFinish(10000, "Parse verify order data failed !", null);
                }
            }
            // Reports the HTTP timing that the request left in OkHttpUtils' static fields, then
            // clears those fields and this class's fields for the next call.
            PZRUMHelper.getInstance().traceAPIRequestCostTime(OkHttpUtils.url, OkHttpUtils.http_status, ret_code, msg, OkHttpUtils.cost);
            OkHttpUtils.http_status = null;
            OkHttpUtils.cost = null;
            ret_code = null;
            msg = null;
        } else {
            // An empty response is reported only for a new purchase and skips the timing trace;
            // the local order is kept for a later attempt.
            if (!isRepair) {
                mPaymentListener.onPayFinish(10000, "Verify order failed !", null);
            }
        }
    }

    /**
     * Maps order fields to the server's verification parameter names; package_channel comes from
     * the channel config, while channel comes from the order.
     */
    private Map<String, Object> formatRequestData(PZOrder order) {
        Map<String, Object> params = new HashMap<>();
        params.put("fpid", order.getUserId());
        params.put("game_uid", order.getPlayerId());
        params.put("appid", order.getGameId());
        params.put("appservid", order.getServerId());
        params.put("package_channel", PZChannelConfig.getInstance().getChannel());
        params.put("channel", order.getChannel());
        params.put("order_id", order.getOrderId());
        params.put("developer_payload", order.getPayload());
        params.put("amount", order.getAmount());
        params.put("currency", order.getCurrency());
        params.put("transaction_id", order.getTransactionId());
        params.put("receipt_data", order.getReceipt());

        return params;
    }

    /**
     * Starts at most once per instance. The first run is after 1 s, then every 60 s. Each run
     * consumes a pending unconsumed purchase and re-verifies stored orders while the network is up.
     */
    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Only mPurchase is retried here. It is cleared only by a code 0 consume, so a
                    // failed or offline tick leaves it for the next minute.
                    if (mPurchase != null) {
                        if (PZNetUtils.isNetworkAvailable(mContext)) {
                            try {
                                PZSamsungHelper.getInstance().consumePurchase(mContext, mPurchase, new PZSamsungHelper.PZConsumePurchaseListener() {
                                    @Override
                                    public void onConsumePurchaseFinished(int code, String msg, SamsungPurchase purchase) {
                                        if (code == 0) {
                                            mPurchase = null;
                                        }
                                    }
                                });
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Runs on every tick, even when no purchase is pending.
                    handleValidOrders();
                }
            }, 1000, 60 * 1000);
        }
    }

    private void handleValidOrders() {
        // Offline ticks skip re-verification entirely, and the orders wait for the next tick.
        if (!PZNetUtils.isNetworkAvailable(mContext)) {
            return;
        }
        // The single executor runs these sweeps one after another, and verifyOrder's lock orders
        // them with purchase verifications.
        ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<PZOrder> orders = OperateDatabase.getInstance().queryValidOrders();
                if (orders.size() > 0) {
                    for (PZOrder order : orders) {
                        // Skip the order currently being verified by processPurchases
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mProcessOrder != null) {
                            if (mProcessOrder.equals(order)) {
                                continue;
                            }
                        }
                        // Each stored order is verified as a repair, so success reaches the game
                        // through onRepairOrder and a failure leaves the order for the next tick.
                        verifyOrder(mContext, order, true, 0);
                    }
                }
            }
        });
    }

    /**
     * Checked first by pay; it returns true, so pay goes on to the busy and login checks.
     */
    boolean isInited() {
        return true;
    }

    /**
     * This class is loaded on the first getInstance call, so the single instance is created once,
     * on first use.
     */
    private static final class SamsungIabHolder {
        private static final PZSamsungIabHelper INSTANCE = new PZSamsungIabHelper();
    }


}
