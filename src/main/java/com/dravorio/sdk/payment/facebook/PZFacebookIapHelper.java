/*
 * Runs in-app purchases through the Facebook payment helper and has the game server verify each
 * one. initFBIap must run first, because it stores the listener and context and opens the local
 * order database. pay checks the login and the product catalog, startPurchase creates a server
 * order and stores it locally, and processPurchases consumes each unconsumed purchase and verifies
 * its order on a background thread. enterGame replays unconsumed purchases as repairs and starts a
 * timer that retries consumption and re-verifies stored orders every minute. The mDisposed flag
 * limits pay to one flow at a time, while mPurchase and mProcessOrder are shared between
 * callbacks, the timer and executor threads.
 */
package com.dravorio.sdk.payment.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.analyze.PZRUMHelper;
import com.dravorio.sdk.facebook.payment.FBProductInfo;
import com.dravorio.sdk.facebook.payment.FBPurchase;
import com.dravorio.sdk.facebook.payment.FacebookIAPHelper;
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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PZFacebookIapHelper {

    private static final String TAG = "PZFacebookIapHelper";
    /**
     * Set by initFBIap; used for database setup, catalog queries, consumption and network checks,
     * so those paths depend on init having run.
     */
    public Context mContext;

    /**
     * Set by initFBIap; receives the catalog, pay, purchase and repair results.
     */
    public GlobalPayListener mPaymentListener;
    /**
     * True while a pay flow is in progress; pay returns silently while it is set, and the paths
     * that end a flow clear it again.
     */
    private boolean mDisposed = false;

    /**
     * Catalog cached by the first successful query in pay; later calls to pay match against this
     * list without querying again.
     */
    private List<FBProductInfo> productInfos;
    private Timer timer;
    /**
     * Last unconsumed purchase seen by processPurchases; the timer keeps consuming it until a
     * consume call reports success.
     */
    private FBPurchase mPurchase;

    /**
     * Order that an executor thread is verifying right now; handleValidOrders skips it so the same
     * order is not verified twice at once.
     */
    private PZOrder mProcessOrder;

    /**
     * Result code and message of the latest verify call, kept only until they are traced through
     * PZRUMHelper and then reset.
     */
    private String ret_code;
    private String msg;

    private PZFacebookIapHelper() {
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static PZFacebookIapHelper getInstance() {
        // The holder class creates the single instance lazily on first access, and the JVM's class
        // initialization makes that thread-safe.
        return FacebookPayHolder.INSTANCE;
    }

    boolean isInited() {
        // Reflects the Facebook helper's own init state, not whether initFBIap has run.
        return FacebookIAPHelper.getInstance().isInit;
    }

    /**
     * Init fb iap.
     *
     * @param activity        the activity
     * @param paymentListener the payment listener
     */
    public void initFBIap(Activity activity, GlobalPayListener paymentListener) {
        mPaymentListener = paymentListener;
        mContext = activity;
        FacebookIAPHelper.getInstance().init(activity);

        // The database helper must exist before any order is inserted, updated or queried below.
        OperateDatabase.getInstance().createDbHelper(mContext);
    }

    /**
     * Purchases found here are processed as repairs, so their verification reports through
     * onRepairOrder instead of onPayFinish.
     */
    public void enterGame() {
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                FacebookIAPHelper.getInstance().getPurchases(PZPlatform.getInstance().getActivity(),
                        null, new FacebookIAPHelper.PZFBGetPurchasesListener() {
                            @Override
                            public void onPurchasesResult(int retCode, String msg, List<FBPurchase> purchases) {
                                if (retCode == 0) {
                                    for (FBPurchase p : purchases) {
                                        Logger.d("enterGame:getPurchases:" + p.toJSONString() + "\n");
                                    }
                                    if (purchases.size() > 0) {
                                        processPurchases(purchases, true);
                                    }
                                }
                            }
                        });
            }
        });
        // startTimer creates only one timer, so repeated calls to enterGame do not stack timers.
        startTimer();
    }

    /**
     * Localized products.
     *
     * @param productIds the product ids
     */
    public void localizedProducts(final List<String> productIds) {

        Log.d("IAP localizedProducts", "productIds=" + productIds);
        // Both the context and the listener come from initFBIap; without them the call only logs.
        if (null != mContext && null != mPaymentListener) {
            FacebookIAPHelper.getInstance().getCatalog(mContext, null, (retCode, msg, fbProductInfos) -> {
                if (retCode == 0) {
                    List<PZProduct> products = new ArrayList<>();
                    for (FBProductInfo fbProductInfo : fbProductInfos) {
                        // A null or empty productIds list returns the whole catalog; otherwise only
                        // matching IDs are returned.
                        if (null == productIds || productIds.size() == 0 || productIds.contains(fbProductInfo.getProductID())) {
                            PZProduct p = new PZProduct();
                            p.setProductId(fbProductInfo.getProductID());
                            p.setCurrency(fbProductInfo.getPriceCurrencyCode());
                            p.setTitle(fbProductInfo.getTitle());
                            p.setPrice(fbProductInfo.getPrice());
                            p.setAmount(fbProductInfo.getAmount());
                            products.add(p);
                        }
                    }
                    // Example: productIds [a, b] against a catalog holding a and c reports only a;
                    // a failed query reports null rather than an empty list.
                    mPaymentListener.onLocalizedProducts(retCode, msg, products);
                } else {
                    mPaymentListener.onLocalizedProducts(retCode, msg, null);
                }
            });
        } else {
            Log.d("IAP localizedProducts", "init error");
        }
    }

    /**
     * Pay.
     *
     * @param activity the activity
     * @param product  the product
     */
    public void pay(final Activity activity, final PZProduct product) {
        // Reports 53001 and starts Facebook init again, so a later pay can go ahead; mDisposed is
        // not touched on this path.
        if (!isInited()) {
            if (mPaymentListener != null) {
                mPaymentListener.onPayFinish(53001, "Facebook init failed", null);
            }
            FacebookIAPHelper.getInstance().init(activity);
            return;
        }
        Log.d(TAG, "Execute Facebook pay method. product=" + product.toString());
        // A second pay while one is running returns here, and the caller gets no callback.
        if (mDisposed) {
            return;
        }
        mDisposed = true;
        // Both an account user id and an entered-game player id are required, or the flow ends
        // with 21001.
        if (TextUtils.isEmpty(PZAccount.getInstance().getCurrentUserInfo().getUserId()) || TextUtils.isEmpty(PZPlatform.getPlayer().getPlayerId())) {
            Logger.i("User not login or not enter game.");
            Analyze.tracePurchaseDetail("login", "Not login or not enter game !", null);
            if (mPaymentListener != null) {
                mPaymentListener.onPayFinish(21001, "User not login or not enter game !", null);
            }
            mDisposed = false;
            return;
        }
        // With no cached catalog, pay queries it and checks the product inside the callback, so
        // pay returns at once and the flow continues asynchronously.
        if (productInfos == null || productInfos.size() == 0) {
            FacebookIAPHelper.getInstance().getCatalog(activity, null, new FacebookIAPHelper.PZFBProductsListener() {
                @Override
                public void onQueryAllProducts(int retCode, String msg, List<FBProductInfo> products) {
                    if (retCode == 0 && products != null) {
                        productInfos = products;

                        for (FBProductInfo pro : products) {
                            if (pro.getProductID().equals(product.getProductId())) {
                                // On a match, startPurchase takes over clearing mDisposed, so the
                                // return skips the reset at the end of this callback.
                                startPurchase(product);
                                return;
                            }
                        }
                        if (mPaymentListener != null) {
                            mPaymentListener.onPayFinish(53003, "No product with pid" + product.getProductId() + " found in Facebook", null);
                        }
                    } else {
                        if (null != mPaymentListener) {
                            mPaymentListener.onPayFinish(53003, "No product with pid" + product.getProductId() + " found in Facebook", null);
                        }
                    }
                    mDisposed = false;
                }
            });
            return;
        }
        // With the catalog cached, the product is matched synchronously by product id.
        for (FBProductInfo productInfo : productInfos) {
            if (productInfo.getProductID().equals(product.getProductId())) {
                startPurchase(product);
                return;
            }
        }
        // Reached when the cached catalog has no such product.
        if (mPaymentListener != null) {
            mPaymentListener.onPayFinish(53003, "No product with pid" + product.getProductId() + " found in Facebook", null);
        }
        mDisposed = false;
    }

    private void startPurchase(final PZProduct product) {
        // Asks the server for an order on the facebookcloud channel; the returned order id goes
        // into the Facebook purchase along with the product id.
        PayHelper.createOrderRequest(product, "facebookcloud", new PayHelper.CreateOrderListener() {
            @Override
            public void onCreateOrder(int retCode, String msg, PZOrder order) {
                if (retCode == 0 && order != null) {
                    // The order is stored locally before the purchase starts, so processPurchases
                    // can later find it and the timer can retry its verification; a row id of 0 or
                    // less ends the flow with 10001.
                    long row = OperateDatabase.getInstance().insertOrder(order);
                    if (row <= 0) {
                        if (mPaymentListener != null) {
                            mPaymentListener.onPayFinish(10001, "Insert local order failed !", null);
                        }
                        mDisposed = false;
                        return;
                    }
                    FacebookIAPHelper.getInstance().startPurchase(PZPlatform.getInstance().getActivity(),
                            product.getProductId(), order.getOrderId(), new FacebookIAPHelper.PZFBPurchaseListener() {
                                @Override
                                public void onPurchaseFinished(int retCode, String msg, FBPurchase purchase) {
                                    if (retCode == 0 && purchase != null) {
                                        Logger.d("IAP purchaseFinished:" + purchase.toJSONString());
                                        List<FBPurchase> orderList = new ArrayList<FBPurchase>();
                                        orderList.add(purchase);
                                        // A new purchase goes through processPurchases as a
                                        // non-repair, so its verification ends in onPayFinish with
                                        // one retry.
                                        processPurchases(orderList, false);
                                    } else {
                                        if (mPaymentListener != null) {
                                            // Facebook's failure code and message are passed on
                                            // unchanged.
                                            mPaymentListener.onPayFinish(retCode, msg, null);
                                        }
                                    }
                                }
                            });
                } else {
                    // Cleared before the game hears, so it can pay again from onPayFinish.
                    mDisposed = false;
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(retCode, msg, null);
                    }
                }
                // Reached on every path of onCreateOrder, including right after the Facebook
                // purchase is started, so the flag does not wait for onPurchaseFinished unless
                // that callback runs before startPurchase returns.
                mDisposed = false;
            }
        });
    }

    private void processPurchases(List<FBPurchase> purchases, final boolean isRepair) {
        for (final FBPurchase purchase : purchases) {
            // Purchases that are already consumed are skipped entirely: no order update, no
            // verification and no consume.
            if (!purchase.getIsConsumed()) {
                // Only the last unconsumed purchase in the list stays here for the timer to
                // consume again.
                mPurchase = purchase;
                int count = OperateDatabase.getInstance().updateOrder(purchase);
                Log.d(TAG, "Update order count = " + count);
                final PZOrder order = OperateDatabase.getInstance().queryOrder(purchase);
                // Without a matching stored order, the purchase is still consumed below but is
                // never verified.
                if (order != null) {
                    ThreadPoolManager.EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            // mProcessOrder marks the order as in flight so handleValidOrders
                            // skips it, and it is cleared once verifyOrder returns; a repair gets
                            // no retry, a new purchase gets one.
                            mProcessOrder = order;
                            if (isRepair)
                                verifyOrder(mContext, order, true, 0);
                            else
                                verifyOrder(mContext, order, false, 1);
                            mProcessOrder = null;
                        }
                    });
                    if (mPaymentListener != null) {
                        // This fires without waiting for the verification submitted to the
                        // executor above.
                        mPaymentListener.onPurchasedFinish(order);
                    }
                }
                try {
                    // The consume runs whether or not an order was found; mPurchase stays set, so
                    // the timer consumes it again until a consume reports success.
                    FacebookIAPHelper.getInstance().consumePurchase(mContext, purchase, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Verify order.
     *
     * @param context         the context
     * @param order           the order
     * @param isRepair        the is repair
     * @param reconnectTimes the reconnect times
     */
    public synchronized void verifyOrder(final Context context, final PZOrder order, boolean isRepair, int reconnectTimes) {
        Map<String, Object> params = formatRequestData(order);
        // is_first is 0 for repairs and 1 for new purchases, both in the request and in the traced
        // detail.
        params.put("is_first", isRepair ? 0 : 1);

        Map<String, Object> detail = new HashMap<>();
        detail.put("order_id", order.getOrderId());
        detail.put("transaction_id", order.getTransactionId());
        detail.put("is_first", isRepair ? 0 : 1);
        PZRUMHelper.getInstance().traceAPIRequestCallback(detail);

        // An empty result means there was no response, and the else branch then retries
        // recursively until reconnectTimes runs out.
        String result = PayHelper.verifyOrderRequest(params);
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                final int code = jsonObject.optInt("code");
                final String message = jsonObject.optString("message");
                // Codes 0 and 30008 remove the stored order, so the timer stops retrying it; any
                // other code keeps it for the next repair pass.
                if (code == 0 || code == 30008) {
                    OperateDatabase.getInstance().deleteOrder(order.getOrderId());
                }
                if (code == 0) {
                    // 支付成功打点
                    Analyze.tracePayment(context, order);
                }
                // Repairs report only success, through onRepairOrder; new purchases report every
                // code and message through onPayFinish.
                if (isRepair) {
                    // 修复订单流程
                    if (code == 0) {
                        if (mPaymentListener != null) {
                            mPaymentListener.onRepairOrder(code, "Repair order successful !", order);
                        }
                    }
                } else {
                    // 下单验单流程
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(code, message, order);
                    }
                }
                // 打点上传
                ret_code = String.valueOf(code);
                // The game receives the message field, but the trace records the msg field.
                msg = jsonObject.optString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
                msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                if (!isRepair) {
                    // 默认设置code: 10000
                    mPaymentListener.onPayFinish(10000
                            , "Parse verify order data failed !", null);
                }
            }
            // Traces the request statistics that the verify request leaves in static OkHttpUtils
            // fields, then clears those fields and this call's fields so the next trace starts
            // empty.
            PZRUMHelper.getInstance().traceAPIRequestCostTime(OkHttpUtils.url, OkHttpUtils.http_status, ret_code, msg, OkHttpUtils.cost);
            OkHttpUtils.http_status = null;
            OkHttpUtils.cost = null;
            ret_code = null;
            msg = null;
        } else {
            // 重连
            if (reconnectTimes > 0) {
                verifyOrder(context, order, isRepair, reconnectTimes - 1);
            } else {
                if (!isRepair) {
                    mPaymentListener.onPayFinish(10000, "Verify order failed !", null);
                }
            }
        }
    }

    /**
     * Format request data map.
     *
     * @param order the order
     * @return the map
     */
    private Map<String, Object> formatRequestData(final PZOrder order) {
        // Builds the verify request body from the stored order fields plus the app's package
        // channel; the caller adds is_first.
        Map<String, Object> params = new HashMap<String, Object>();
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

    public void startTimer() {
        // The timer is created once per instance; later calls leave the existing schedule alone.
        if (null == timer) {
            timer = new Timer();
            // First run after 1 second, then every 60 seconds. While the network is up, a purchase
            // that is still unconsumed is consumed, and stored orders are retried.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mPurchase != null && PZNetUtils.isNetworkAvailable(mContext)) {
                        try {
                            FacebookIAPHelper.getInstance().consumePurchase(mContext, mPurchase, new FacebookIAPHelper.PZConsumeFBPurchaseListener() {
                                @Override
                                public void onConsumeFBPurchaseFinished(int retCode, String msg, FBPurchase purchase) {
                                    if (retCode == 0) {
                                        // Only a successful consume clears mPurchase; any other
                                        // result leaves it for the next tick.
                                        mPurchase = null;
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    handleValidOrders();
                }
            }, 1 * 1000, 60 * 1000);
        }
    }

    private void handleValidOrders() {
        // When the network is down the whole pass is skipped, and stored orders wait for the next
        // tick.
        if (!PZNetUtils.isNetworkAvailable(mContext))
            return;
        // verifyOrder's lock keeps this pass's verifications from overlapping the ones started by
        // processPurchases.
        ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<PZOrder> list = OperateDatabase.getInstance().queryValidOrders();
                if (list.size() > 0) {
                    for (PZOrder order : list) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // On API 19 and later, an order that equals the one processPurchases
                            // is verifying is skipped.
                            if (mProcessOrder != null && mProcessOrder.equals(order)) {
                                continue;
                            }
                        }
                        // Each remaining stored order is verified again as a repair, with no
                        // retry.
                        verifyOrder(mContext, order, true, 0);
                    }
                }
            }
        });

    }

    /**
     * Holds the single instance for getInstance; the JVM initializes it on first access.
     */
    private static final class FacebookPayHolder {
        private static final PZFacebookIapHelper INSTANCE = new PZFacebookIapHelper();
    }
}
