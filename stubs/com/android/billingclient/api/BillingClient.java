/*
 * Stand-in for Google Play Billing's BillingClient, which needs the Play Store app and its billing
 * service. The store here is this class's shared state: the catalogue that a test gives it, the
 * purchases the player owns and the purchase history. Queries answer at once, on the calling
 * thread; the outcome of a purchase flow reaches the PurchasesUpdatedListener later, on the main
 * thread, as the purchase screen closes. A purchase flow is paid only when a test's own call (approveNextPurchase) says so; otherwise
 * the player cancels it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    /**
     * Hands back Purchase objects, where the real listener gets PurchaseHistoryRecord ones; it
     * also keeps every purchase, consumed ones included, where the real history reports the latest
     * purchase of each product.
     */
    public interface PurchaseHistoryResponseListener {
        void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchaseHistoryRecordList);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    // region: the store's state, shared by every client of the app
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static Integer nextPurchaseState;
    private static int orderCount;

    /**
     * Test call: replaces the products that the store sells.
     */
    public static synchronized void setCatalogue(ProductDetails... products) {
        catalogue.clear();
        for (ProductDetails product : products) {
            catalogue.put(product.getProductId(), product);
        }
    }

    /**
     * Test call: the next purchase flow is paid and ends in the given Purchase.PurchaseState.
     */
    public static synchronized void approveNextPurchase(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /**
     * Test call: a purchase that the player made earlier and still owns, bought under the given
     * obfuscated account id.
     */
    public static synchronized Purchase addOwnedPurchase(String productId, String obfuscatedAccountId) {
        ProductDetails product = catalogue.get(productId);
        return record(productId, product == null ? ProductType.INAPP : product.getProductType(),
                Purchase.PurchaseState.PURCHASED, obfuscatedAccountId);
    }

    /**
     * @return the purchases that are neither consumed nor refunded
     */
    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    private static Purchase record(String productId, String productType, int state, String obfuscatedAccountId) {
        Purchase purchase = new Purchase("GPA.0000-" + (++orderCount), productId, productType,
                UUID.randomUUID().toString(), state, obfuscatedAccountId);
        owned.add(purchase);
        history.add(purchase);
        return purchase;
    }

    private static Purchase findOwned(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return purchase;
            }
        }
        return null;
    }
    // endregion

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; the real builder needs this call and its build throws without it,
         * while this stub builds either way.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    /**
     * Connects at once and reports OK on the calling thread; the real client binds to the Play
     * Store service, reports later and may call onBillingServiceDisconnected, which this stub
     * never does.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * Knows only the subscriptions feature; any other name, including ones the real client
     * supports, gives DEVELOPER_ERROR.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!connected) {
            return disconnected();
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature " + feature);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!connected) {
            responseListener.onProductDetailsResponse(disconnected(), new ArrayList<>());
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product asked : params.products) {
                ProductDetails product = catalogue.get(asked.productId);
                if (product != null && product.getProductType().equals(asked.productType)) {
                    found.add(product);
                }
            }
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!connected) {
            responseListener.onQueryPurchasesResponse(disconnected(), new ArrayList<>());
            return;
        }
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : getOwnedPurchases()) {
            if (purchase.productType.equals(params.productType)) {
                found.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        if (!connected) {
            responseListener.onPurchaseHistoryResponse(disconnected(), null);
            return;
        }
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : history) {
                if (purchase.productType.equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), found);
    }

    /**
     * Shows the purchase screen; the outcome reaches the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        // Ignores the activity, the offer token and every product after the first, and shows no
        // screen; the outcome comes from approveNextPurchase, and without that call the flow ends
        // as USER_CANCELED even for a product already owned.
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        BillingResult outcome;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            Integer state = nextPurchaseState;
            nextPurchaseState = null;
            if (!catalogue.containsKey(product.getProductId())) {
                outcome = result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
            } else if (state == null) {
                outcome = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase");
            } else if (ownsProduct(product.getProductId())) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            } else {
                purchases = new ArrayList<>();
                purchases.add(record(product.getProductId(), product.getProductType(), state, params.obfuscatedAccountId));
                outcome = result(BillingResponseCode.OK, "");
            }
        }
        List<Purchase> updated = purchases;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(outcome, updated));
        return result(BillingResponseCode.OK, "");
    }

    private static boolean ownsProduct(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        if (!connected) {
            responseListener.onConsumeResponse(disconnected(), params.purchaseToken);
            return;
        }
        boolean consumed;
        synchronized (BillingClient.class) {
            Purchase purchase = findOwned(params.purchaseToken);
            consumed = purchase != null && owned.remove(purchase);
        }
        responseListener.onConsumeResponse(consumed ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned"), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (!connected) {
            responseListener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = findOwned(params.purchaseToken);
            if (purchase != null) {
                purchase.acknowledged = true;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(purchase != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned"));
    }
}
