/*
 * Connects a Huawei in-app purchase helper to the SDK's payment flow and reports every outcome to
 * one GlobalPayListener. A purchase runs from pay, which checks the product against a cached
 * Huawei product list and loads that list first if it is empty. startPurchase then creates a
 * server order, stores it locally and launches the Huawei purchase. processPurchases writes the
 * purchase into the stored order and verifies it with the server on a pool thread. Verification
 * deletes the local order on code 0 or 30008 and consumes the Huawei purchase on 0. enterGame
 * replays unconsumed purchases as repairs and starts a timer that retries consumption and
 * re-verifies stored orders each minute.
 */
package com.dravorio.sdk.payment.huawei;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.analyze.PZRUMHelper;
import com.dravorio.sdk.huawei.payment.HWProductInfo;
import com.dravorio.sdk.huawei.payment.HWPurchase;
import com.dravorio.sdk.huawei.payment.HuaweiIAPHelper;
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
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Process-wide singleton, so the listener, context, caches and the timer are shared by every
 * caller and by the background threads.
 */
public class PZHuaweiIapHelper {

    private static final String TAG = "PZHuaweiIapHelper";
    public GlobalPayListener mPaymentListener;
    public Context mContext;
    /**
     * Order that a processPurchases task is verifying right now, read by handleValidOrders so the
     * timer does not verify it twice; with several tasks running only the latest is marked.
     */
    private PZOrder mProcessOrder;
    /**
     * Created once by startTimer and never replaced, so repeated enterGame calls share one
     * schedule.
     */
    private Timer timer;
    private HWPurchase mPurchase;
    /** Each processed purchase by its order id, so verifyOrder consumes the verified order's own. */
    private final Map<String, HWPurchase> mOrderPurchases = new ConcurrentHashMap<>();
    /**
     * Huawei product list, replaced on each successful query; pay matches product ids against it.
     */
    private List<HWProductInfo> productInfos;
    /**
     * Scratch values for the RUM trace at the end of verifyOrder, reset to null after each trace.
     */
    private String ret_code;
    private String msg;

    /**
     * 是否正在进行支付流程
     */
    private boolean mDisposed = false;

    /**
     * Private so that the holder below creates the only instance.
     */
    private PZHuaweiIapHelper() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static final class HuaweiPayHolder {
        private static final PZHuaweiIapHelper INSTANCE = new PZHuaweiIapHelper();
    }

    /**
     * 创建IAPHelper对象的单实例
     */
    public static PZHuaweiIapHelper getInstance() {
        return HuaweiPayHolder.INSTANCE;
    }

    /**
     * Must run before the other methods; the context and listener are checked or used by all of
     * them, and the order database must exist before startPurchase inserts into it.
     */
    public void initHWIap(Activity activity, GlobalPayListener listener){
        mPaymentListener = listener;
        mContext = activity;
        OperateDatabase.getInstance().createDbHelper(mContext);
        HuaweiIAPHelper.getInstance().init(activity);
    }

    boolean isInited(){
        return HuaweiIAPHelper.getInstance().isInit;
    }

    public void enterGame(){
        try {
            // Fetches owned purchases off the main thread; a non-empty result with rtnCode 0 is
            // processed with isRepair true, so results arrive through onRepairOrder rather than
            // onPayFinish.
            ThreadPoolManager.EXECUTOR.execute(() -> HuaweiIAPHelper.getInstance().getPurchases(PZPlatform.getInstance().getActivity(), (rtnCode, rtnMessage, purchaseList) -> {
                if (rtnCode == 0){
                    if (purchaseList!= null && purchaseList.size() > 0){
                        processPurchases(purchaseList,true);
                    }
                }
            }));

            // Starts the retry timer; later calls find it already set and do nothing.
            startTimer();
        }catch (Throwable e){
            Logger.d("IAP localizedProducts", "getPurchases error:" + e.getMessage());
        }
    }

    public void localizedProducts(List<String> productIds){
        Logger.d("IAP localizedProducts","productIds=" + productIds);
        // Without init there is no listener to report to, so the request is dropped silently.
        if (mContext == null || mPaymentListener == null){
            Logger.d("IAP localizedProducts", "init error");
            return;
        }

        HuaweiIAPHelper.getInstance().localizedProducts(mContext, productIds, (rtnCode, rtnMessage, hwProductInfoList) -> {
            if (rtnCode == 0){
                List<PZProduct> products = new ArrayList<>();
                // The cache takes the whole result, even products filtered out below.
                productInfos = hwProductInfoList; //缓存更新
                for (HWProductInfo productInfo : hwProductInfoList) {
                    // A null or empty id list reports every product; with ids ["a"] and a result
                    // of [a, b], only a is reported while the cache holds both.
                    if (productIds == null || productIds.size() == 0 || productIds.contains(productInfo.getProductID())){
                        PZProduct product = new PZProduct();
                        product.setProductId(productInfo.getProductID());
                        product.setCurrency(productInfo.getPriceCurrencyCode());
                        product.setAmount(productInfo.getAmount());
                        product.setTitle(productInfo.getTitle());
                        product.setPrice(productInfo.getPrice());
                        products.add(product);
                    }
                }
                mPaymentListener.onLocalizedProducts(rtnCode,rtnMessage,products);
            }else {
                // On failure the listener gets the Huawei code and message with a null list.
                mPaymentListener.onLocalizedProducts(rtnCode,rtnMessage,null);
            }
        });
    }

    public void pay(Activity activity, PZProduct product) {
        // When not initialised it reports 58001 and restarts init, so the caller must call pay
        // again after init completes.
        if (!isInited()){
            if (mPaymentListener != null){
                mPaymentListener.onPayFinish(58001,"Huawei init failed",null);
            }
            HuaweiIAPHelper.getInstance().init(activity);
            return;
        }
        Log.d(TAG, "Execute Huawei pay method. product=" + product.toString());

        // Blocks overlapping purchases: a second call while the flag is set returns with no
        // callback. Every later exit before startPurchase clears the flag again.
        if (mDisposed) return;
        mDisposed = true;

        if (TextUtils.isEmpty(PZAccount.getInstance().getCurrentUserInfo().getUserId()) || TextUtils.isEmpty(PZPlatform.getPlayer().getPlayerId())) {
            Logger.i("User not login or not enter game.");
            Analyze.tracePurchaseDetail("login","Not login or not enter game !", null);
            if (mPaymentListener != null) {
                mPaymentListener.onPayFinish(21001, "User not login or not enter game !", null);
            }
            mDisposed = false;
            return;
        }

        // Empty cache: query all products (null id list) first, then match in the callback.
        if (productInfos == null || productInfos.size() == 0){
            HuaweiIAPHelper.getInstance().localizedProducts(activity, null, new HuaweiIAPHelper.PZHWProductsListener() {
                @Override
                public void onQueryAllProducts(int rtnCode, String rtnMessage, List<HWProductInfo> hwProductInfoList) {
                    if (rtnCode == 0 && hwProductInfoList != null){
                        productInfos = hwProductInfoList;
                        for (HWProductInfo productInfo : hwProductInfoList) {
                            // On the first id match the flag stays set, and startPurchase clears
                            // it later.
                            if (productInfo.getProductID().equals(product.getProductId())){
                                startPurchase(product);
                                return;
                            }
                        }
                        if (mPaymentListener != null) {
                            mPaymentListener.onPayFinish(58003, "No product with pid"+ product.getProductId()+" found in Huawei", null);
                        }
                    }else {
                        if (mPaymentListener != null) {
                            mPaymentListener.onPayFinish(58003, "No product with pid"+ product.getProductId()+" found in Huawei", null);
                        }
                    }
                    mDisposed = false;
                }
            });
            return;
        }

        // Cache hit: the same match-or-58003 logic runs synchronously.
        for (HWProductInfo productInfo : productInfos) {
            if (productInfo.getProductID().equals(product.getProductId())){
                startPurchase(product);
                return;
            }
        }
        if (mPaymentListener != null) {
            mPaymentListener.onPayFinish(58003, "No product with pid"+ product.getProductId()+" found in Huawei", null);
        }
        mDisposed = false;
    }

    /**
     * The server order comes before the Huawei purchase so its order id can be passed to Huawei
     * and a local row exists for updateOrder and queryOrder to find.
     */
    private void startPurchase(PZProduct product){
        PayHelper.createOrderRequest(product, "huawei", (code, message, order) -> {
            if (code == 0 && order != null) {
                // A return above 0 means the row was stored; that row is what the timer
                // re-verifies if verification does not complete.
                if (OperateDatabase.getInstance().insertOrder(order) > 0) {
                    HuaweiIAPHelper.getInstance().startPurchase(PZPlatform.getInstance().getActivity(), product.getProductId(), order.getOrderId(), new HuaweiIAPHelper.PZHWPurchaseListener() {
                        @Override
                        public void onPurchaseFinished(int rtnCode, String rtnMessage, HWPurchase hwPurchase) {
                            // Success goes through processPurchases with isRepair false, so the
                            // verify result reaches onPayFinish; a Huawei failure passes its own
                            // code and message straight through.
                            if (rtnCode == 0 && hwPurchase != null){
                                Logger.d("IAP purchaseFinished:" + hwPurchase.toJSONString());
                                List<HWPurchase> purchases = new ArrayList<>();
                                purchases.add(hwPurchase);
                                processPurchases(purchases,false);
                            }else {
                                if (mPaymentListener != null){
                                    mPaymentListener.onPayFinish(rtnCode,rtnMessage,null);
                                }
                            }
                        }
                    });
                    // Cleared as soon as the Huawei purchase is launched, so another pay can start
                    // before this purchase's callback arrives.
                    mDisposed = false;
                } else {
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(10001, "Insert local order failed !", null);
                    }
                    mDisposed = false;
                }
            } else {
                mDisposed = false;
                if (mPaymentListener != null) {
                    mPaymentListener.onPayFinish(code, message, null);
                }
            }
        });
    }

    /**
     * Purchases already consumed are skipped; each remaining one is written to its local order and
     * verified in the background.
     */
    private void processPurchases(List<HWPurchase> purchases, boolean isRepair) {
        for (HWPurchase purchase : purchases) {
            if (purchase.getIsConsumed()) continue;
            // Only the last unconsumed purchase of the list stays in mPurchase, for the timer to
            // consume. verifyOrder consumes the purchase kept for its order.
            mPurchase = purchase;
            // Stores the purchase data in the matching local row, and queryOrder reads the updated
            // order back for verification.
            int count = OperateDatabase.getInstance().updateOrder(purchase);
            Log.d(TAG, "Update order count = " + count);

            PZOrder order = OperateDatabase.getInstance().queryOrder(purchase);
            if (order != null) {
                // Put before the task is scheduled so verifyOrder finds the purchase it must
                // consume.
                mOrderPurchases.put(order.getOrderId(), purchase);
                ThreadPoolManager.EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the order as in progress so the timer skips it; cleared when
                        // verification returns.
                        mProcessOrder = order;
                        if (isRepair){
                            verifyOrder(mContext, order,true, 0);
                        }else {
                            verifyOrder(mContext, order, false,1);
                        }
                        mProcessOrder = null;
                    }
                });
                // Fires right after scheduling, before the server has verified the order.
                if (mPaymentListener != null){
                    mPaymentListener.onPurchasedFinish(order);
                }
            }
        }
    }

    /**
     * Synchronized, so pool tasks and the timer verify one order at a time, and the request blocks
     * the calling thread. is_first is 1 for a fresh purchase and 0 for a repair.
     */
    public synchronized void verifyOrder(Context context, PZOrder order, boolean isRepair, int first) {
        Log.d(TAG, "verifyOrder ==isRepair= " + isRepair);
        Map<String, Object> params = formatRequestData(order);
        params.put("is_first", isRepair?0:1);
        Map<String, Object> detail = new HashMap<>();
        detail.put("order_id", order.getOrderId());
        detail.put("transaction_id", order.getTransactionId());
        detail.put("is_first", !isRepair?1:0);
        PZRUMHelper.getInstance().traceAPIRequestCallback(detail);
        // An empty response counts as a failed request and leaves the local order in place for the
        // timer.
        String result = PayHelper.verifyOrderRequest(params);
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                String message = json.optString("message");
                // Code 30008 also deletes the row but skips consume and payment tracking; the
                // timer then stops retrying it, and a non-repair caller still gets
                // onPayFinish(30008, message, order).
                if (code == 0 || code == 30008) {
                    //验证成功，立即删除本地订单
                    OperateDatabase.getInstance().deleteOrder(order.getOrderId());
                }

                if (code == 0) {
                    try {
                        // remove drops the map entry, so a purchase is handed to consumePurchase
                        // at most once from here; a consume failure is only logged.
                        HuaweiIAPHelper.getInstance().consumePurchase(mContext, mOrderPurchases.remove(order.getOrderId()),null);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    // 收入类事件
                    Analyze.tracePayment(context, order);
                }

                // Repairs report success only; any other code stays silent and, unless it is
                // 30008, the row remains for the next timer pass.
                if (isRepair) {
                    if (code == 0) {
                        if (mPaymentListener != null) mPaymentListener.onRepairOrder(code, "Repair order successful !", order);
                    }
                } else {
                    if (mPaymentListener != null) mPaymentListener.onPayFinish(code, message, order);
                }
                // The trace message comes from the "msg" key, while the listener above got
                // "message".
                ret_code = String.valueOf(code);
                msg = json.optString("msg");
            } catch (Throwable e) {
                e.printStackTrace();
                // After a parse error ret_code is still null from the last reset, so the trace
                // records the exception text with no code.
                msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                if (!isRepair) {
                    mPaymentListener.onPayFinish(10000, "Parse verify order data failed !", null);
                }
            }
            // The trace reads the last request's url, status and cost from static OkHttpUtils
            // fields; status, cost and the scratch fields are then cleared so the next call does
            // not reuse them.
            PZRUMHelper.getInstance().traceAPIRequestCostTime(OkHttpUtils.url, OkHttpUtils.http_status, ret_code,
                    msg, OkHttpUtils.cost);
            OkHttpUtils.http_status = null;
            OkHttpUtils.cost = null;
            ret_code = null;
            msg = null;
        } else {
            // A repair with an empty response reports nothing and keeps its row.
            if (!isRepair) mPaymentListener.onPayFinish(10000, "Verify order failed !", null);
        }
    }

    /**
     * Builds the verify request body: package_channel comes from the channel config, while channel
     * and the other fields come from the stored order.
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

    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // First run after 1 second, then every 60 seconds. While the network is up, a pass
            // consumes a held purchase, clearing it on rtnCode 0, then re-verifies stored orders.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The held purchase is consumed only while the network is up; the callback
                    // clears it on rtnCode 0 and otherwise leaves it to be retried a minute later.
                    if (mPurchase != null && PZNetUtils.isNetworkAvailable(mContext)) {
                        try {
                            HuaweiIAPHelper.getInstance().consumePurchase(mContext, mPurchase, new HuaweiIAPHelper.PZConsumeHWPurchaseListener() {
                                @Override
                                public void onConsumeHWPurchaseFinished(int rtnCode, String rtnMessage, HWPurchase hwPurchase) {
                                    if (rtnCode == 0){
                                        mPurchase = null; //清理缓存
                                    }
                                }
                            });
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                    // Runs on every pass, whether or not a purchase was held.
                    handleValidOrders();
                }
            }, 1000, 60 * 1000);
        }
    }

    private void handleValidOrders() {
        // Without a network the pass does nothing; stored orders wait for a later tick.
        if (!PZNetUtils.isNetworkAvailable(mContext)) return;

        // The single executor runs passes one after another, so a slow pass delays the next
        // instead of overlapping it.
        ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<PZOrder> listOrders = OperateDatabase.getInstance().queryValidOrders();
                if (listOrders.size() > 0) {
                    for (PZOrder order : listOrders) {
                        // Skips the order a processPurchases task is verifying, compared with
                        // PZOrder.equals.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mProcessOrder != null && mProcessOrder.equals(order)) {
                            continue;
                        }
                        // Each stored order is re-verified as a repair; a code 0 or 30008 response
                        // deletes its row, so later passes skip it.
                        verifyOrder(mContext, order,true, 0);
                    }
                }
            }
        });
    }
}
