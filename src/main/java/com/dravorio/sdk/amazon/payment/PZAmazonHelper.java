package com.dravorio.sdk.amazon.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.dravorio.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Amazon Appstore in-app purchasing over the Appstore SDK's PurchasingService. Every request
 * returns a RequestId at once and is answered later, on the main thread, through the one
 * PurchasingListener that init registers; the answer carries the same RequestId, which finds the
 * callback waiting for it, and the listener hears it on the main thread.
 */
public class PZAmazonHelper implements PurchasingListener {
    private static final String TAG = "PZAmazonHelper";

    public static final int CODE_NOT_INIT = 59001;
    public static final int CODE_FAILED = 59002;
    public static final int CODE_UNKNOWN_PRODUCT = 59003;
    public static final int CODE_ALREADY_OWNED = 59004;
    public static final int CODE_NOT_SUPPORTED = 59005;

    private static final String ORDERS = "pz_amazon_orders";
    private static final String SKU_KEY = "sku:";
    private static final String FULFILLED_KEY = "fulfilled:";

    public interface PZQueryPurchasesListener {
        void onQueryPurchasesFinished(int code, String message, List<AmazonPurchase> purchases);
    }

    public interface PZProductsListener {
        void onProductsFinished(int code, String message, List<AmazonProductInfo> infos);
    }

    public interface PZPurchaseListener {
        void onPurchaseFinished(int code, String message, AmazonPurchase purchase);
    }

    public interface PZConsumePurchaseListener {
        void onConsumePurchaseFinished(int code, String message, AmazonPurchase purchase);
    }

    private interface Answer {
        void on(Object response);
    }

    private static final class Holder {
        private static final PZAmazonHelper INSTANCE = new PZAmazonHelper();
    }

    public static PZAmazonHelper getInstance() {
        return Holder.INSTANCE;
    }

    private Context context;
    private final Map<String, Answer> waiting = new ConcurrentHashMap<>();
    // Amazon lists no catalogue: products are asked for by SKU, so a call without ids asks again
    // for the SKUs that the game asked about.
    private final Set<String> askedSkus = ConcurrentHashMap.newKeySet();

    private PZAmazonHelper() {
    }

    public void init(Activity activity) {
        context = activity.getApplicationContext();
        PurchasingService.registerListener(context, this);
    }

    /**
     * Sends a request on the main thread, where its answer arrives too, so that the callback is
     * in place before the answer comes.
     */
    private void send(Supplier<RequestId> request, Answer answer) {
        new Handler(Looper.getMainLooper()).post(() -> waiting.put(request.get().toString(), answer));
    }

    private void answer(RequestId requestId, Object response) {
        Answer answer = waiting.remove(requestId.toString());
        if (answer != null) {
            answer.on(response);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        answer(response.getRequestId(), response);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        answer(response.getRequestId(), response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        answer(response.getRequestId(), response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        answer(response.getRequestId(), response);
    }

    /**
     * The order ids of receipts and of purchases started, kept across restarts.
     */
    private SharedPreferences orders() {
        return context.getSharedPreferences(ORDERS, Context.MODE_PRIVATE);
    }

    private AmazonPurchase purchaseOf(Receipt receipt, PurchaseUpdatesResponse updates) {
        SharedPreferences orders = orders();
        String orderId = orders.getString(receipt.getReceiptId(), orders.getString(SKU_KEY + receipt.getSku(), null));
        return new AmazonPurchase(receipt, updates.getUserData(), orderId,
                orders.getBoolean(FULFILLED_KEY + receipt.getReceiptId(), false));
    }

    /**
     * The user's receipts that Amazon still holds as owned (not fulfilled), cancelled ones left out.
     */
    public void getPurchases(Activity activity, PZQueryPurchasesListener listener) {
        if (context == null) {
            listener.onQueryPurchasesFinished(CODE_NOT_INIT, "Amazon IAP is not initialised", null);
            return;
        }
        queryPurchases(true, new ArrayList<>(), listener);
    }

    private void queryPurchases(boolean reset, List<AmazonPurchase> found, PZQueryPurchasesListener listener) {
        send(() -> PurchasingService.getPurchaseUpdates(reset), response -> {
            PurchaseUpdatesResponse updates = (PurchaseUpdatesResponse) response;
            if (updates.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                listener.onQueryPurchasesFinished(CODE_FAILED, "Amazon purchase updates: " + updates.getRequestStatus(), null);
                return;
            }
            for (Receipt receipt : updates.getReceipts()) {
                if (!receipt.isCanceled()) {
                    found.add(purchaseOf(receipt, updates));
                }
            }
            if (updates.hasMore()) {
                queryPurchases(false, found, listener);
            } else {
                listener.onQueryPurchasesFinished(0, "success", found);
            }
        });
    }

    /**
     * The products with these SKUs (or, for null, the SKUs asked about before) in the order asked,
     * each with the signed-in user's marketplace. None of them sold is a failure with a null list.
     */
    public void localizedProducts(Context ctx, List<String> productIds, PZProductsListener listener) {
        if (context == null) {
            listener.onProductsFinished(CODE_NOT_INIT, "Amazon IAP is not initialised", null);
            return;
        }
        if (productIds != null) {
            askedSkus.addAll(productIds);
        }
        Set<String> skus = new LinkedHashSet<>(productIds != null ? productIds : askedSkus);
        if (skus.isEmpty()) {
            listener.onProductsFinished(CODE_NOT_INIT, "No product ids", null);
            return;
        }
        // Prices are display strings of the user's marketplace, which only the user data tells.
        send(PurchasingService::getUserData, userResponse -> {
            UserDataResponse user = (UserDataResponse) userResponse;
            if (user.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
                listener.onProductsFinished(CODE_FAILED, "Amazon user data: " + user.getRequestStatus(), null);
                return;
            }
            String marketplace = user.getUserData().getMarketplace();
            send(() -> PurchasingService.getProductData(skus), productResponse -> {
                ProductDataResponse data = (ProductDataResponse) productResponse;
                if (data.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
                    listener.onProductsFinished(CODE_FAILED, "Amazon product data: " + data.getRequestStatus(), null);
                    return;
                }
                List<AmazonProductInfo> infos = new ArrayList<>();
                for (String sku : skus) {
                    Product product = data.getProductData().get(sku);
                    if (product != null) {
                        infos.add(new AmazonProductInfo(product, marketplace));
                    }
                }
                if (infos.isEmpty()) {
                    listener.onProductsFinished(CODE_UNKNOWN_PRODUCT, "None of " + skus + " is sold in Amazon", null);
                } else {
                    listener.onProductsFinished(0, "success", infos);
                }
            });
        });
    }

    /**
     * Amazon purchases carry no developer payload, so the order id is kept beside them: the
     * RequestId that purchase() returns comes back in its PurchaseResponse, whose callback here
     * holds the order id; the receipt id is then stored against the order id so that getPurchases
     * finds it after a restart. Until the answer comes the order id is also stored against the
     * SKU, for a receipt whose answer a restart lost.
     */
    public void startPurchase(Activity activity, String productId, String orderId, PZPurchaseListener listener) {
        if (context == null) {
            listener.onPurchaseFinished(CODE_NOT_INIT, "Amazon IAP is not initialised", null);
            return;
        }
        send(() -> {
            orders().edit().putString(SKU_KEY + productId, orderId).apply();
            return PurchasingService.purchase(productId);
        }, response -> {
            PurchaseResponse purchase = (PurchaseResponse) response;
            Logger.d(TAG, "purchase " + productId + " order " + orderId + ": " + purchase.getRequestStatus());
            SharedPreferences.Editor editor = orders().edit().remove(SKU_KEY + productId);
            switch (purchase.getRequestStatus()) {
                case SUCCESSFUL:
                    Receipt receipt = purchase.getReceipt();
                    editor.putString(receipt.getReceiptId(), orderId).apply();
                    listener.onPurchaseFinished(0, "success", new AmazonPurchase(receipt, purchase.getUserData(), orderId, false));
                    return;
                case INVALID_SKU:
                    listener.onPurchaseFinished(CODE_UNKNOWN_PRODUCT, "Amazon does not sell " + productId, null);
                    break;
                case ALREADY_PURCHASED:
                    listener.onPurchaseFinished(CODE_ALREADY_OWNED, "Already owned: " + productId, null);
                    break;
                case NOT_SUPPORTED:
                    listener.onPurchaseFinished(CODE_NOT_SUPPORTED, "Purchasing is not supported", null);
                    break;
                default:
                    listener.onPurchaseFinished(CODE_FAILED, "Purchase failed or cancelled", null);
            }
            editor.apply();
        });
    }

    /**
     * Notifies Amazon that the purchase is fulfilled, after which Amazon no longer holds it as
     * owned. Amazon answers no fulfilment, so success is reported once it is told. The listener
     * may be null.
     */
    public void consumePurchase(Context ctx, AmazonPurchase purchase, PZConsumePurchaseListener listener) {
        if (context == null || purchase == null) {
            if (listener != null) {
                listener.onConsumePurchaseFinished(context == null ? CODE_NOT_INIT : CODE_FAILED, "Nothing to fulfil", purchase);
            }
            return;
        }
        PurchasingService.notifyFulfillment(purchase.getTransactionId(), FulfillmentResult.FULFILLED);
        purchase.setConsumed(true);
        orders().edit().putBoolean(FULFILLED_KEY + purchase.getTransactionId(), true).apply();
        if (listener != null) {
            listener.onConsumePurchaseFinished(0, "success", purchase);
        }
    }
}
