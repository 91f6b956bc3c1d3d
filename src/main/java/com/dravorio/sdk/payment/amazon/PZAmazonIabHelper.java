/*
 * Runs in-app purchases through the Amazon store from a singleton helper. Products are localized
 * and given server-side currency amounts, and a server order is created and saved in a local
 * database before each purchase. Each finished, unconsumed purchase is matched back to its saved
 * order and verified on a worker thread; success deletes the order, consumes the purchase and
 * reports through the shared GlobalPayListener. initAmazon must run first to set the context and
 * listener. enterGame then replays pending store purchases as repairs and starts a one-minute
 * timer that retries consumption and re-verifies orders left in the database.
 */
package com.dravorio.sdk.payment.amazon;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.amazon.payment.AmazonProductInfo;
import com.dravorio.sdk.amazon.payment.AmazonPurchase;
import com.dravorio.sdk.amazon.payment.PZAmazonHelper;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.analyze.PZRUMHelper;
import com.dravorio.sdk.payment.GlobalPayListener;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.google.core.PayHelper;
import com.dravorio.sdk.payment.google.db.OperateDatabase;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.OkHttpUtils;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZNetUtils;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PZAmazonIabHelper {
    private static final String TAG = "PZAmazonIabHelper";
    private static final String PAY_CHANNEL = "amazon";
    /**
     * Busy flag for pay. It is set on entry so a second call returns without any callback, and it
     * is cleared on every failure path and as soon as the store purchase flow is launched.
     */
    private boolean mDisposed = false;
    private Timer timer;
    /**
     * Order that a processPurchases worker task is verifying right now; handleValidOrders skips it
     * so the timer does not verify the same order at the same moment.
     */
    private PZOrder mProcessOrder;
    /**
     * Latest unconsumed purchase seen by processPurchases; the timer keeps trying to consume it
     * until a consume reports code 0 and clears it.
     */
    private AmazonPurchase mPurchase;
    /** Each processed purchase by its order id, so verifyOrder consumes the verified order's own. */
    private final Map<String, AmazonPurchase> mOrderPurchases = new ConcurrentHashMap<>();

    public Context mContext;
    public GlobalPayListener mPaymentListener;
    /**
     * Store product list cached by fixProductCurrencyAmount or pay; pay starts a purchase only for
     * a product id found here.
     */
    private List<AmazonProductInfo> productInfos;

    /**
     * Result of the latest verification, read by verifyOrder's cost trace and then reset to null.
     */
    private String ret_code;
    private String msg;

    /**
     * The JVM initializes Holder once, on the first getInstance call, so all callers share one
     * instance and its state.
     */
    private static final class Holder {
        private static final PZAmazonIabHelper INSTANCE = new PZAmazonIabHelper();
    }

    public static PZAmazonIabHelper getInstance() {
        return Holder.INSTANCE;
    }

    private PZAmazonIabHelper() {
    }

    public void initAmazon(final Activity activity, GlobalPayListener paymentListener) {
        mPaymentListener = paymentListener;
        mContext = activity;
        // Database helper creation and store init are posted to the activity's UI thread.
        activity.runOnUiThread(() -> {
            OperateDatabase.getInstance().createDbHelper(mContext);
            PZAmazonHelper.getInstance().init(activity);
        });
    }

    boolean isInited() {
        return true;
    }

    /**
     * Fetches the store's existing purchases on the shared executor and handles them as repairs
     * (isRepair true), so purchases left from earlier sessions are verified. It then starts the
     * retry timer; startTimer creates the timer only once.
     */
    public void enterGame() {
        try {
            ThreadPoolManager.EXECUTOR.execute(
                    () -> PZAmazonHelper.getInstance().getPurchases(PZPlatform.getInstance().getActivity(), (code, message, purchases) -> {
                        if (code == 0 && purchases != null && purchases.size() > 0) {
                            processPurchases(purchases, true);
                        }
                    }));
            startTimer();
        } catch (Throwable th) {
            Logger.d("IAP localizedProducts", "getPurchases error:" + th.getMessage());
        }
    }

    public void localizedProducts(List<String> productIds) {
        Logger.d("IAP localizedProducts", "productIds=" + productIds);
        // Needs initAmazon to have run; otherwise it returns without any listener callback.
        if (mContext == null || mPaymentListener == null) {
            Logger.d("IAP localizedProducts", "init error");
            return;
        }
        PZAmazonHelper.getInstance().localizedProducts(mContext, productIds, (code, message, infos) -> {
            // A zero code with an empty list also goes to the else branch, so the listener gets
            // code 0 with null products.
            if (code == 0 && !infos.isEmpty()) {
                fixProductCurrencyAmount(infos);
            } else {
                mPaymentListener.onLocalizedProducts(code, message, null);
            }
        });
    }

    private void fixProductCurrencyAmount(List<AmazonProductInfo> infos) {
        List<PZProduct> products = new ArrayList<>();
        // Distinct price strings, so each price is looked up once; three products at two prices
        // give two entries.
        Set<String> priceSet = new HashSet<>();
        for (AmazonProductInfo info: infos) {
            priceSet.add(info.getPrice());
        }

        // The first product's marketplace is used for the whole list; infos is non-empty here
        // because localizedProducts checked it.
        PayHelper.getCurrencyAmount(PZAmazonIabHelper.PAY_CHANNEL, infos.get(0).getMarketPlace(), priceSet, (code, message, currencyAmounts) -> {
            if (code == 0) {
                for (AmazonProductInfo info : infos) {
                    PZProduct pzProduct = new PZProduct();
                    pzProduct.setProductId(info.getProductID());
                    pzProduct.setTitle(info.getTitle());
                    pzProduct.setPrice(info.getPrice());
                    pzProduct.setDescription(info.getDescription());
                    // Amounts are keyed by price string. A product whose price is missing from the
                    // reply is still listed but keeps its default amount and currency.
                    CurrencyAmount currencyAmount = currencyAmounts.get(info.getPrice());
                    if (currencyAmount != null) {
                        pzProduct.setAmount((float) currencyAmount.getAmount());
                        pzProduct.setCurrency(currencyAmount.getCurrency());
                        info.setAmount((float) currencyAmount.getAmount());
                        info.setPriceCurrencyCode(currencyAmount.getCurrency());
                    }
                    products.add(pzProduct);
                }
                // Only a successful lookup replaces the cached list that pay checks ids against.
                this.productInfos = infos;
                mPaymentListener.onLocalizedProducts(0,"success", products);
            } else {
                mPaymentListener.onLocalizedProducts(code, message, null);
            }
        });
    }

    /**
     * Needs a logged-in user and a player id. When the product cache is empty, it first fetches
     * the full store list (null ids) and then starts a purchase only if the requested id is in it.
     */
    public void pay(final Activity activity, final PZProduct pzProduct) {
        Log.d(TAG, "Execute Amazon pay method. product=" + pzProduct.toString());
        if (mDisposed) {
            return;
        }
        mDisposed = true;

        String userId = PZAccount.getInstance().getCurrentUserInfo().getUserId();
        String roleId = PZPlatform.getPlayer().getPlayerId();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(roleId)) {
            Logger.i("User not login or not enter game.");
            Analyze.tracePurchaseDetail("login", "Not login or not enter game !", null);
            if (mPaymentListener != null) {
                mPaymentListener.onPayFinish(21001, "User not login or not enter game !", null);
            }
            mDisposed = false;
            return;
        }

        if (productInfos == null || productInfos.size() == 0) {
            PZAmazonHelper.getInstance().localizedProducts(activity, null, (code, message, infos) -> {
                if (code == 0 && infos != null) {
                    productInfos = infos;
                    for (AmazonProductInfo info: infos) {
                        // startPurchase clears mDisposed on each of its own branches, so this path
                        // returns before the reset below.
                        if (info.getProductID().equals(pzProduct.getProductId())) {
                            startPurchase(pzProduct);
                            return;
                        }
                    }
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(59003, "No product with pid" + pzProduct.getProductId() + " found in Amazon", null);
                    }
                } else {
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(59003, "No product with pid" + pzProduct.getProductId() + " found in Amazon", null);
                    }
                }
                mDisposed = false;
            });
        } else {
            for (AmazonProductInfo info: productInfos) {
                if (info.getProductID().equals(pzProduct.getProductId())) {
                    startPurchase(pzProduct);
                    return;
                }
            }
            if (mPaymentListener != null) {
                mPaymentListener.onPayFinish(59003, "No product with pid" + pzProduct.getProductId() + " found in Amazon", null);
            }
            mDisposed = false;
        }
    }

    /**
     * Creates the server order and saves it locally. It then launches the store flow with the
     * order id, so the finished purchase can be matched back to the saved row.
     */
    private void startPurchase(PZProduct pzProduct) {
        PayHelper.createOrderRequest(pzProduct, PZAmazonIabHelper.PAY_CHANNEL, (code, message, order) -> {
            /**
             * 下单成功
             */
            if (code == 0 && order != null) {
                /**
                 * 保存订单到本地
                 */
                long rowId = OperateDatabase.getInstance().insertOrder(order);
                // A non-positive row id means the local save failed, so no store purchase starts;
                // without the row, processPurchases could not find the order later.
                if (rowId > 0) {
                    PZAmazonHelper.getInstance().startPurchase(PZPlatform.getInstance().getActivity(), pzProduct.getProductId(),
                            order.getOrderId(), new PZAmazonHelper.PZPurchaseListener() {
                                @Override
                                public void onPurchaseFinished(int code, String message, AmazonPurchase purchase) {
                                    if (code == 0 && purchase != null) {
                                        Logger.d("IAP purchaseFinished:" + purchase.toJSONString());
                                        List<AmazonPurchase> list = new ArrayList<>();
                                        list.add(purchase);

                                        // Wrapped in a list so the same processPurchases path used
                                        // for repairs handles it, here with isRepair false.
                                        processPurchases(list, false);
                                    } else {
                                        if (mPaymentListener != null) {
                                            mPaymentListener.onPayFinish(code, message, null);
                                        }
                                    }
                                }
                            });
                    // pay can be entered again once the store flow is launched, not when it
                    // finishes.
                    mDisposed = false;
                } else {
                    /**
                     * 插入本地订单失败
                     */
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(10001, "Insert local order failed !", null);
                    }
                    mDisposed = false;
                }
            } else {
                /**
                 * 下单失败
                 */
                /**
                 * 释放锁
                 */
                mDisposed = false;
                if (mPaymentListener != null) {
                    mPaymentListener.onPayFinish(code, message, null);
                }
            }
        });
    }

    /**
     * For each unconsumed purchase, it writes the purchase data into the matching local order,
     * reloads that order and keys the purchase by order id for verifyOrder to consume. It then
     * queues verification on the shared executor. Purchases with no local order are skipped.
     */
    final void processPurchases(List<AmazonPurchase> purchases, final boolean isRepair) {
        for (AmazonPurchase purchase : purchases) {
            if (purchase.getIsConsumed() == false) {
                mPurchase = purchase;
                int updateId = OperateDatabase.getInstance().updateOrder(purchase);
                Log.d(TAG, "Update order count = " + updateId);
                PZOrder order = OperateDatabase.getInstance().queryOrder(purchase);
                if (order != null) {
                    mOrderPurchases.put(order.getOrderId(), purchase);
                    // 工作线程验单
                    ThreadPoolManager.EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            mProcessOrder = order;

                            // Repairs send is_first 0 and report only success, through
                            // onRepairOrder; fresh purchases send 1 and report every server code
                            // through onPayFinish.
                            if (isRepair) {
                                verifyOrder(mContext, order, true, 0);
                            } else {
                                verifyOrder(mContext, order, false, 1);
                            }

                            // Cleared after verification so the timer's scan stops skipping this
                            // order.
                            mProcessOrder = null;
                        }
                    });

                    // 通知给用户
                    if (mPaymentListener != null) {
                        // Fires right after verification is queued, so it usually runs before the
                        // server has answered.
                        mPaymentListener.onPurchasedFinish(order);
                    }
                }
            }
        }
    }

    /**
     * Synchronized, so verifications from purchases and from the timer run one at a time on this
     * instance and do not interleave on ret_code and msg. The server result is returned straight
     * from verifyOrderRequest before any branching.
     */
    public synchronized void verifyOrder(final Context context, final PZOrder order, final boolean isRepair, int retry) {
        Log.d(TAG, "verifyOrder ==isRepair= " + isRepair);
        // 1 - 参数
        Map<String, Object> postData = formatRequestData(order);
        // The same is_first value is also put into the trace detail below.
        postData.put("is_first", isRepair ? 0 : 1);

        // 2 - 发起请求
        Map<String, Object> detail = new HashMap<>();
        detail.put("order_id", order.getOrderId());
        detail.put("transaction_id", order.getTransactionId());
        detail.put("is_first", isRepair ? 0 : 1);
        PZRUMHelper.getInstance().traceAPIRequestCallback(detail);
        String result = PayHelper.verifyOrderRequest(postData);
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");
                // Codes 0 and 30008 both delete the local order, which stops the timer from
                // retrying it; only code 0 goes on to consume the purchase and record the payment.
                if (code == 0 || code == 30008) {
                    OperateDatabase.getInstance().deleteOrder(order.getOrderId());
                }

                if (code == 0) {
                    try {
                        // The purchase processPurchases stored for this order. If consuming fails
                        // here, the timer keeps retrying mPurchase while it stays non-null.
                        PZAmazonHelper.getInstance().consumePurchase(mContext, mOrderPurchases.remove(order.getOrderId()), null);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    Analyze.tracePayment(context, order);
                }
                // A failed repair stays silent and the order stays queued, unless the code was
                // 30008; a fresh purchase reports whatever code the server returned.
                if (isRepair) {
                    if (code == 0) {
                        if (mPaymentListener != null) {
                            mPaymentListener.onRepairOrder(code, "Repair order successful !", order);
                        }
                    }
                } else if (mPaymentListener != null) {
                    mPaymentListener.onPayFinish(code, message, order);
                }

                ret_code = String.valueOf(code);
                // Read from the reply's msg key, which is separate from the message key passed to
                // the listener.
                msg = jsonObject.optString("msg");
            } catch (Throwable e) {
                e.printStackTrace();
                // On a parse failure, ret_code keeps its previous value, which is null after the
                // reset below.
                msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                if (!isRepair) {
                    mPaymentListener.onPayFinish(10000, "Parse verify order data failed !", null);
                }
            }
            /**
             * 回调日志上报
             */
            PZRUMHelper.getInstance().traceAPIRequestCostTime(OkHttpUtils.url, OkHttpUtils.http_status, ret_code, msg, OkHttpUtils.cost);
            // Clearing the static HTTP status, the cost and this instance's result after the trace
            // keeps the next verification from reporting stale values.
            OkHttpUtils.http_status = null;
            OkHttpUtils.cost = null;
            this.ret_code = null;
            this.msg = null;
        } else if (!isRepair) {
            // An empty response reports failure only for fresh purchases; the local order stays,
            // so the timer retries it.
            mPaymentListener.onPayFinish(10000, "Verify order failed !", null);
        }
    }

    /**
     * fpid and game_uid carry the order's user and player ids, appid and appservid its game and
     * server ids, and package_channel comes from PZChannelConfig rather than the order.
     */
    private Map<String, Object> formatRequestData(PZOrder order) {
        Map<String, Object> postData = new HashMap<>();
        postData.put("fpid", order.getUserId());
        postData.put("game_uid", order.getPlayerId());
        postData.put("appid", order.getGameId());
        postData.put("appservid", order.getServerId());
        postData.put("package_channel", PZChannelConfig.getInstance().getChannel());
        postData.put("channel", order.getChannel());
        postData.put("order_id", order.getOrderId());
        postData.put("developer_payload", order.getPayload());
        postData.put("amount", order.getAmount());
        postData.put("currency", order.getCurrency());
        postData.put("transaction_id", order.getTransactionId());
        postData.put("receipt_data", order.getReceipt());
        return postData;
    }

    public void startTimer() {

        // Only the first call creates the timer, so a repeated enterGame does not stack timers.
        // The first tick fires one second after scheduling and later ticks follow every 60
        // seconds, on the Timer's own thread.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Consumes while an unconsumed purchase is pending and the network is up.
                    // Pending local orders are retried on every tick.
                    if (mPurchase != null && PZNetUtils.isNetworkAvailable(mContext)) {
                        try {
                            // Code 0 clears mPurchase; any other result leaves it for the next
                            // tick.
                            PZAmazonHelper.getInstance().consumePurchase(mContext, mPurchase, new PZAmazonHelper.PZConsumePurchaseListener() {
                                @Override
                                public void onConsumePurchaseFinished(int code, String message, AmazonPurchase purchase) {
                                    if (code == 0) {
                                        mPurchase = null;
                                    }
                                }
                            });
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                    handleValidOrders();
                }
            }, 1000, 60000);
        }


    }

    /**
     * Does nothing when offline. Otherwise it loads the orders still in the local database on the
     * single-thread executor and verifies each one as a repair. Orders leave the table only when
     * the server returns 0 or 30008, so the rest are retried every minute.
     */
    private void handleValidOrders() {
        if (!PZNetUtils.isNetworkAvailable(mContext)) {
            return;
        }

        // 工作线程验单
        ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<PZOrder> orders = OperateDatabase.getInstance().queryValidOrders();
                if (orders.size() > 0) {
                    for (PZOrder order : orders) {
                        // Skips the order a processPurchases task is verifying right now, compared
                        // with equals; this skip applies only on API 19 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mProcessOrder != null && mProcessOrder.equals(order)) {
                            continue;
                        }

                        verifyOrder(mContext, order, true, 0);
                    }
                }
            }
        });
    }
}
