/*
 * Runs Huawei in-app purchases of consumable products: an environment check, product and
 * owned-purchase queries, the purchase flow and consumption. Each is an asynchronous HMS IAP task
 * whose success or failure listener answers the game. Only the purchase spans two steps. First,
 * startPurchase registers purchaseResults with BaseAppLifecycle and, once HMS hands back a
 * purchase intent, keeps the listener and opens the purchase screen. Then purchaseResults picks
 * out the result with its request code, and onPurchaseResult parses it with the saved application
 * context. Purchase data strings become HWPurchase objects through read, which drops any that fail
 * to parse.
 */
package com.dravorio.sdk.huawei.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.dravorio.sdk.base.ActivityLifecycleAdapter;
import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.utils.Logger;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Huawei in-app purchases of consumable products over the HMS IAP client. The HMS purchase screen
 * answers the game's activity, which forwards the result through BaseAppLifecycle. Listeners are
 * called on the main thread, with 0 on success, 58002 when the player cancels and 58005 when HMS
 * fails.
 */
public class HuaweiIAPHelper {

    private static final String TAG = "HuaweiIAPHelper";
    /**
     * Request code given to startResolutionForResult; purchaseResults ignores activity results
     * with any other code.
     */
    private static final int REQUEST_CODE_BUY = 4002;
    private static final int CODE_CANCELED = 58002;
    private static final int CODE_FAILED = 58005;

    /**
     * True once HMS reports the IAP environment ready (a HUAWEI ID signed in).
     */
    public volatile boolean isInit;

    /**
     * Application context of the latest startPurchase, kept for onPurchaseResult, which receives
     * only the result Intent.
     */
    private Context mContext;
    /**
     * Set only when the purchase screen is about to open and cleared on the first result, so a
     * result with no pending purchase is ignored.
     */
    private PZHWPurchaseListener mPurchaseListener;

    /**
     * Receives every activity result forwarded through BaseAppLifecycle; only the purchase request
     * code is acted on.
     */
    private final ActivityLifecycleAdapter purchaseResults = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CODE_BUY) {
                onPurchaseResult(data);
            }
        }
    };

    public interface PZHWProductsListener {
        void onQueryAllProducts(int rtnCode, String rtnMessage, List<HWProductInfo> hwProductInfoList);
    }

    public interface PZHWPurchasesListener {
        void onQueryPurchases(int rtnCode, String rtnMessage, List<HWPurchase> purchaseList);
    }

    public interface PZHWPurchaseListener {
        void onPurchaseFinished(int rtnCode, String rtnMessage, HWPurchase hwPurchase);
    }

    public interface PZConsumeHWPurchaseListener {
        void onConsumeHWPurchaseFinished(int rtnCode, String rtnMessage, HWPurchase hwPurchase);
    }

    private HuaweiIAPHelper() {
    }

    private static final class Holder {
        private static final HuaweiIAPHelper INSTANCE = new HuaweiIAPHelper();
    }

    public static HuaweiIAPHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Asks HMS whether the IAP environment is ready; isInit follows the answer.
     */
    public void init(Activity activity) {
        Iap.getIapClient(activity).isEnvReady()
                .addOnSuccessListener(result -> isInit = true)
                .addOnFailureListener(e -> {
                    // Any failure resets the flag, even after an earlier check succeeded.
                    isInit = false;
                    Logger.w(TAG, "IAP environment not ready: " + describe(e));
                });
    }

    /**
     * Lists the consumable purchases owned and not yet consumed.
     */
    public void getPurchases(Activity activity, PZHWPurchasesListener listener) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        // Only consumables are asked for, the same price type that products and purchases use
        // here.
        req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        Iap.getIapClient(activity).obtainOwnedPurchases(req)
                .addOnSuccessListener(result -> {
                    List<HWPurchase> purchases = new ArrayList<>();
                    // A null data list gives an empty list with code 0 rather than a failure.
                    if (result.getInAppPurchaseDataList() != null) {
                        for (String purchaseData : result.getInAppPurchaseDataList()) {
                            // Unreadable entries are skipped after a log line, so the list can be
                            // shorter than the one HMS returned.
                            HWPurchase purchase = read(purchaseData);
                            if (purchase != null) {
                                purchases.add(purchase);
                            }
                        }
                    }
                    listener.onQueryPurchases(0, "success", purchases);
                })
                .addOnFailureListener(e -> listener.onQueryPurchases(CODE_FAILED, describe(e), null));
    }

    /**
     * Lists the consumable products with the given ids that Huawei sells; a null or empty list
     * asks for every product.
     */
    public void localizedProducts(Context context, List<String> productIds, PZHWProductsListener listener) {
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        req.setProductIds(productIds);
        Iap.getIapClient(context).obtainProductInfo(req)
                .addOnSuccessListener(result -> {
                    List<HWProductInfo> products = new ArrayList<>();
                    // Each HWProductInfo divides the micros price by one million: for example,
                    // 990000 micros gives an amount of 0.99.
                    for (ProductInfo info : result.getProductInfoList()) {
                        products.add(new HWProductInfo(info));
                    }
                    listener.onQueryAllProducts(0, "success", products);
                })
                .addOnFailureListener(e -> listener.onQueryAllProducts(CODE_FAILED, describe(e), null));
    }

    /**
     * Opens the HMS purchase screen for the product on the activity. The order id rides as the
     * developer payload, so the purchase leads back to its order. The listener hears the screen's
     * answer once the game's activity forwards its result.
     */
    public void startPurchase(Activity activity, String productId, String orderId, PZHWPurchaseListener listener) {
        mContext = activity.getApplicationContext();
        // Registered before the request, so the purchase screen's result has a receiver.
        BaseAppLifecycle.addActivityLifecycle(purchaseResults);
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        req.setDeveloperPayload(orderId);
        Iap.getIapClient(activity).createPurchaseIntent(req)
                .addOnSuccessListener(result -> {
                    // The listener is stored only once HMS returns an intent; a failed request
                    // answers directly and leaves any pending listener in place.
                    mPurchaseListener = listener;
                    try {
                        result.getStatus().startResolutionForResult(activity, REQUEST_CODE_BUY);
                    } catch (IntentSender.SendIntentException e) {
                        // When the screen cannot open no result will come, so the pending listener
                        // is cleared before reporting.
                        mPurchaseListener = null;
                        listener.onPurchaseFinished(CODE_FAILED, "Open purchase screen failed: " + e.getMessage(), null);
                    }
                })
                .addOnFailureListener(e -> listener.onPurchaseFinished(CODE_FAILED, describe(e), null));
    }

    private void onPurchaseResult(Intent data) {
        // Taking and clearing the listener first turns a repeated or stray result into a no-op.
        PZHWPurchaseListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener == null) {
            return;
        }
        if (data == null) {
            listener.onPurchaseFinished(CODE_FAILED, "The purchase screen gave no result", null);
            return;
        }
        PurchaseResultInfo info = Iap.getIapClient(mContext).parsePurchaseResultInfoFromIntent(data);
        // A success whose data HWPurchase cannot parse is still reported as a failure, without a
        // purchase.
        if (info.getReturnCode() == OrderStatusCode.ORDER_STATE_SUCCESS) {
            HWPurchase purchase = read(info.getInAppPurchaseData());
            if (purchase != null) {
                listener.onPurchaseFinished(0, "success", purchase);
            } else {
                listener.onPurchaseFinished(CODE_FAILED, "Unreadable purchase data", null);
            }
        } else if (info.getReturnCode() == OrderStatusCode.ORDER_STATE_CANCEL) {
            listener.onPurchaseFinished(CODE_CANCELED, "User canceled the purchase", null);
        } else {
            // Every other return code folds into CODE_FAILED, with the HMS code and message kept
            // in the text.
            listener.onPurchaseFinished(CODE_FAILED, "Purchase failed: " + info.getReturnCode() + " " + info.getErrMsg(), null);
        }
    }

    /**
     * Consumes the purchase, so it can be bought again. A purchase consumed before counts as
     * consumed. The listener may be null.
     */
    public void consumePurchase(Context context, HWPurchase purchase, PZConsumeHWPurchaseListener listener) {
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        // The purchase token alone identifies what HMS consumes.
        req.setPurchaseToken(purchase.getPurchaseToken());
        Iap.getIapClient(context).consumeOwnedPurchase(req)
                .addOnSuccessListener(result -> {
                    if (listener != null) listener.onConsumeHWPurchaseFinished(0, "success", purchase);
                })
                .addOnFailureListener(e -> {
                    // An HMS error saying the product was already consumed becomes code 0, so a
                    // repeated consume of one purchase reports success while the message still
                    // carries the HMS error text.
                    boolean consumedBefore = e instanceof IapApiException
                            && ((IapApiException) e).getStatusCode() == OrderStatusCode.ORDER_PRODUCT_CONSUMED;
                    if (listener != null) listener.onConsumeHWPurchaseFinished(consumedBefore ? 0 : CODE_FAILED, describe(e), purchase);
                });
    }

    /**
     * Catches any exception, JSON or otherwise, and returns null so that callers can skip or
     * report the entry.
     */
    private static HWPurchase read(String purchaseData) {
        try {
            return new HWPurchase(purchaseData);
        } catch (Exception e) {
            Logger.w(TAG, "Unreadable purchase data: " + e.getMessage());
            return null;
        }
    }

    private static String describe(Exception e) {
        // HMS errors carry their status code in the text, as in "HMS IAP error <code>: <message>";
        // String.valueOf turns a null message into the text null.
        return e instanceof IapApiException ? "HMS IAP error " + ((IapApiException) e).getStatusCode() + ": " + e.getMessage()
                : String.valueOf(e.getMessage());
    }
}
