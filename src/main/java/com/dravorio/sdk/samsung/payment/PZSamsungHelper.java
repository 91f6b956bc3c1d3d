/*
 * Wraps the Galaxy Store IapHelper behind a singleton. Each call reaches the store asynchronously,
 * and its callback turns the store's value objects into SamsungPurchase or SamsungProductInfo and
 * the store's error into the SDK's own code before calling the listener. The helper comes from
 * init or, failing that, from the context of the first call. startPurchase passes the order id as
 * the pass-through param, and the purchases built here keep that param.
 */
package com.dravorio.sdk.samsung.payment;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dravorio.sdk.utils.Logger;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Galaxy Store IAP SDK behind PZSamsungIabHelper. Each answer carries a code: 0 success,
 * 59002 cancelled by the player, 59003 a product the store does not sell, 59005 any other store
 * error; and the store's message.
 */
public class PZSamsungHelper {

    private static final String TAG = "PZSamsungHelper";
    private static final PZSamsungHelper INSTANCE = new PZSamsungHelper();

    private IapHelper iapHelper;

    public interface PZPurchasesListener {
        void onQueryPurchases(int code, String msg, List<SamsungPurchase> purchases);
    }

    public interface PZProductsListener {
        void onQueryAllProducts(int code, String msg, List<SamsungProductInfo> productInfos);
    }

    public interface PZPurchaseListener {
        void onPurchaseFinished(int code, String msg, SamsungPurchase purchase);
    }

    public interface PZConsumePurchaseListener {
        void onConsumePurchaseFinished(int code, String msg, SamsungPurchase purchase);
    }

    public static PZSamsungHelper getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        iapHelper = IapHelper.getInstance(activity);
    }

    /**
     * Falls back to IapHelper.getInstance with the caller's context when init was not called; the
     * helper found first is kept for later calls.
     */
    private IapHelper helper(Context context) {
        if (iapHelper == null) {
            iapHelper = IapHelper.getInstance(context);
        }
        return iapHelper;
    }

    /**
     * For example, the store's payment-cancelled error becomes 59002. Only codes outside the three
     * mapped ones are logged, with the store's number and text.
     */
    private static int code(ErrorVo error) {
        switch (error.getErrorCode()) {
            case HelperDefine.IAP_ERROR_NONE:
                return 0;
            case HelperDefine.IAP_PAYMENT_IS_CANCELED:
                return 59002;
            case HelperDefine.IAP_ERROR_PRODUCT_DOES_NOT_EXIST:
                return 59003;
            default:
                Logger.w(TAG, "Galaxy Store error " + error.getErrorCode() + ": " + error.getErrorString());
                return 59005;
        }
    }

    /**
     * Hands over the items that the player owns and has not consumed.
     */
    public void getPurchases(Activity activity, PZPurchasesListener listener) {
        // Asks for owned items of every product type.
        helper(activity).getOwnedList(HelperDefine.PRODUCT_TYPE_ALL, (error, items) -> {
            List<SamsungPurchase> purchases = new ArrayList<>();
            // A null item list hands the listener an empty list; the listener is called with the
            // list, the code and the message even when the code is not 0.
            if (items != null) {
                for (OwnedProductVo item : items) {
                    purchases.add(new SamsungPurchase(item.getItemId(), item.getPassThroughParam(), item.getPurchaseId(), item.getJsonString()));
                }
            }
            listener.onQueryPurchases(code(error), error.getErrorString(), purchases);
        });
    }

    /**
     * @param productIds the products asked for; null or empty asks for every product the store sells
     */
    public void localizedProducts(Context context, List<String> productIds, PZProductsListener listener) {
        // A null list and an empty list both join to an empty string.
        String ids = productIds == null ? "" : TextUtils.join(",", productIds);
        helper(context).getProductsDetails(ids, (error, products) -> {
            List<SamsungProductInfo> infos = new ArrayList<>();
            if (products != null) {
                for (ProductVo product : products) {
                    // A missing price counts as 0, and the double is narrowed to float.
                    double amount = product.getItemPrice() == null ? 0 : product.getItemPrice();
                    infos.add(new SamsungProductInfo(product.getItemId(), product.getItemName(), product.getItemPriceString(),
                            product.getCurrencyCode(), (float) amount));
                }
            }
            listener.onQueryAllProducts(code(error), error.getErrorString(), infos);
        });
    }

    /**
     * Opens the store's payment screen; the order id rides as the pass-through param, so the
     * purchase, and the owned item later, lead back to the order.
     */
    public void startPurchase(Activity activity, String productId, String orderId, PZPurchaseListener listener) {
        helper(activity).startPayment(productId, orderId, (error, purchase) -> {
            int code = code(error);
            // The store can report no error yet give no purchase; that case reaches the listener
            // as 59005 with a null purchase, so a listener sees a purchase only on code 0.
            if (code == 0 && purchase != null) {
                listener.onPurchaseFinished(0, error.getErrorString(), new SamsungPurchase(purchase.getItemId(),
                        purchase.getPassThroughParam(), purchase.getPurchaseId(), purchase.getJsonString()));
            } else {
                listener.onPurchaseFinished(code == 0 ? 59005 : code, error.getErrorString(), null);
            }
        });
    }

    /**
     * @param listener may be null
     */
    public void consumePurchase(Context context, SamsungPurchase purchase, PZConsumePurchaseListener listener) {
        // Items are consumed by purchase id, which SamsungPurchase holds as its transaction id.
        helper(context).consumePurchasedItems(purchase.getTransactionId(), (error, results) -> {
            int code = code(error);
            String msg = error.getErrorString();
            if (code == 0) {
                // Success also needs a result whose purchase id matches; with no results, or none
                // matching, the code becomes 59005. When several results match, the last one sets
                // the code and message.
                code = 59005;
                for (ConsumeVo result : results == null ? new ArrayList<ConsumeVo>() : results) {
                    if (result.getPurchaseId().equals(purchase.getTransactionId())) {
                        code = result.getStatusCode() == 0 ? 0 : 59005;
                        msg = result.getStatusString();
                    }
                }
            }
            if (code == 0) {
                // The purchase is marked consumed only on code 0, before the listener hears of it.
                purchase.setConsumed();
            }
            if (listener != null) {
                listener.onConsumePurchaseFinished(code, msg, purchase);
            }
        });
    }
}
