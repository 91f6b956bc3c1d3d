/*
 * Stand-in for the Samsung Galaxy Store IAP SDK's IapHelper, which needs the Galaxy Store app and
 * its billing service. The store is this class's shared state: the catalogue that a test gives it
 * and the items the player owns, each with the pass-through param it was bought under. Queries and
 * consumes answer at once, on the calling thread; a payment's outcome reaches its listener later,
 * on the main thread, as the payment screen closes. A payment is paid only when a test's own call
 * (approveNextPayment) says so; otherwise the player cancels it. The store sells consumable items
 * only, so every product type sees the same owned items.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapHelper {

    // region: the store's state, shared by every caller of the app
    private static final Map<String, ProductVo> catalogue = new LinkedHashMap<>();
    private static final List<OwnedProductVo> owned = new ArrayList<>();
    private static boolean approveNext;
    private static IapHelper instance;

    /**
     * Test call: replaces the products that the store sells.
     */
    public static synchronized void setCatalogue(ProductVo... products) {
        catalogue.clear();
        for (ProductVo product : products) {
            catalogue.put(product.getItemId(), product);
        }
    }

    /**
     * Test call: a product as the store describes it.
     */
    public static ProductVo product(String itemId, String itemName, double price, String priceString, String currencyCode) {
        return new ProductVo(json("{}", "mItemId", itemId, "mItemName", itemName, "mItemPrice", price,
                "mItemPriceString", priceString, "mCurrencyCode", currencyCode));
    }

    /**
     * Test call: the next payment is paid.
     */
    public static synchronized void approveNextPayment() {
        approveNext = true;
    }

    /**
     * @return the items that the player owns and has not consumed
     */
    public static synchronized List<OwnedProductVo> getOwnedItems() {
        return new ArrayList<>(owned);
    }

    /**
     * @return the JSON text with the keys and values added
     */
    private static String json(String text, Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject(text);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    // endregion

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /**
     * @param productIds ids separated by commas; empty for every product
     */
    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> found = new ArrayList<>();
        synchronized (IapHelper.class) {
            if (productIds == null || productIds.isEmpty()) {
                found.addAll(catalogue.values());
            } else {
                for (String id : productIds.split(",")) {
                    ProductVo product = catalogue.get(id.trim());
                    if (product != null) {
                        found.add(product);
                    }
                }
            }
        }
        listener.onGetProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), found);
    }

    /**
     * Shows the payment screen; the outcome reaches the listener.
     */
    public void startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        ErrorVo error;
        PurchaseVo purchase = null;
        synchronized (IapHelper.class) {
            ProductVo product = catalogue.get(itemId);
            boolean paid = approveNext;
            approveNext = false;
            if (product == null) {
                error = new ErrorVo(HelperDefine.IAP_ERROR_PRODUCT_DOES_NOT_EXIST, "The product does not exist");
            } else if (!paid) {
                error = new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment canceled");
            } else {
                String text = json(product.getJsonString(), "mPurchaseId", UUID.randomUUID().toString(),
                        "mPassThroughParam", passThroughParam, "mPurchaseDate", System.currentTimeMillis());
                owned.add(new OwnedProductVo(text));
                purchase = new PurchaseVo(text);
                error = new ErrorVo(HelperDefine.IAP_ERROR_NONE, "");
            }
        }
        ErrorVo outcome = error;
        PurchaseVo paid = purchase;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPayment(outcome, paid));
    }

    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        listener.onGetOwnedProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), new ArrayList<>(getOwnedItems()));
    }

    /**
     * @param purchaseIds ids separated by commas; each gets status 0 when it was owned and is now
     * consumed, 1 otherwise
     */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<ConsumeVo> results = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String id : purchaseIds.split(",")) {
                boolean consumed = owned.removeIf(item -> item.getPurchaseId().equals(id.trim()));
                results.add(new ConsumeVo(json("{}", "mPurchaseId", id.trim(), "mStatusCode", consumed ? 0 : 1,
                        "mStatusString", consumed ? "success" : "Invalid purchase id")));
            }
        }
        listener.onConsumePurchasedItems(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), results);
    }
}
