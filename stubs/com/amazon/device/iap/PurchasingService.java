/*
 * Stand-in for the Amazon Appstore IAP SDK (PurchasingService), which needs the Appstore app and
 * its signed-in Amazon user. The store here is this class's shared state: the user and marketplace
 * that a test signs in, the catalogue that a test gives it, and the receipts of the purchases made.
 * Each request returns its RequestId at once; its answer reaches the registered PurchasingListener
 * later, on the main thread. A purchase is paid only when a test's own call (approveNextPurchase)
 * says so; otherwise the user cancels it (FAILED). A receipt stays owned until the app notifies its
 * fulfilment.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    private static PurchasingListener listener;
    private static UserData user;
    private static final Map<String, Product> catalogue = new LinkedHashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Set<String> fulfilled = new HashSet<>();
    private static int synced;
    private static boolean approveNext;

    private PurchasingService() {
    }

    /**
     * Test call: the Amazon user signed in to the Appstore, and the marketplace of the account.
     */
    public static synchronized void signIn(String userId, String marketplace) {
        user = new UserData(userId, marketplace);
    }

    /**
     * Test call: replaces the products that the store sells.
     */
    public static synchronized void setCatalogue(Product... products) {
        catalogue.clear();
        for (Product product : products) {
            catalogue.put(product.getSku(), product);
        }
    }

    /**
     * Test call: the next purchase is paid.
     */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /**
     * Test call: whether the app has notified the receipt's fulfilment.
     */
    public static synchronized boolean isFulfilled(String receiptId) {
        return fulfilled.contains(receiptId);
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static void answer(Runnable toListener) {
        new Handler(Looper.getMainLooper()).post(toListener);
    }

    public static synchronized RequestId getUserData() {
        RequestId id = new RequestId();
        UserData current = user;
        PurchasingListener to = listener;
        answer(() -> to.onUserDataResponse(new UserDataResponse(id, current == null
                ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, current)));
        return id;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> found = new HashMap<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            }
        }
        PurchasingListener to = listener;
        answer(() -> to.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
        return id;
    }

    public static synchronized RequestId purchase(String sku) {
        RequestId id = new RequestId();
        boolean paid = approveNext;
        approveNext = false;
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (user == null) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else if (!catalogue.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (!paid) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else if (owned(0).stream().anyMatch(r -> r.getSku().equals(sku))) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else {
            receipt = new Receipt("amzn-receipt-" + id, sku);
            receipts.add(receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        PurchaseResponse response = new PurchaseResponse(id, status, user, receipt);
        PurchasingListener to = listener;
        answer(() -> to.onPurchaseResponse(response));
        return id;
    }

    /**
     * Answers the unfulfilled receipts: all of them when reset, else those since the last call.
     */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        PurchaseUpdatesResponse response = user == null
                ? new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.FAILED, null, new ArrayList<>())
                : new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, owned(reset ? 0 : synced));
        synced = receipts.size();
        PurchasingListener to = listener;
        answer(() -> to.onPurchaseUpdatesResponse(response));
        return id;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED && receipts.stream().anyMatch(r -> r.getReceiptId().equals(receiptId))) {
            fulfilled.add(receiptId);
        }
    }

    private static List<Receipt> owned(int from) {
        List<Receipt> owned = new ArrayList<>();
        for (Receipt receipt : receipts.subList(from, receipts.size())) {
            if (!fulfilled.contains(receipt.getReceiptId())) {
                owned.add(receipt);
            }
        }
        return owned;
    }
}
