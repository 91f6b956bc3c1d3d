/*
 * Stand-in for Huawei Mobile Services IAP (IapClient), which needs HMS Core and a HUAWEI ID on the
 * device. The store is this class's shared state: the consumable products that a test gives it
 * and every purchase made, with the developer payload it was bought under. The IAP environment is
 * ready while the HUAWEI ID is signed in (it is, unless a test signs it out). Calls do their work
 * at once; their tasks answer on the main thread. A purchase is paid only when a test's own call
 * (approveNextPurchase) says so; otherwise the player cancels it on the purchase screen.
 */
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapClient {

    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
    }

    /** The action of the purchase screen's intent. */
    public static final String ACTION_PURCHASE_SCREEN = "com.huawei.hms.iap.PURCHASE";

    // region: the store's state, shared by every client of the app
    private static final Map<String, ProductInfo> catalogue = new LinkedHashMap<>();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static boolean signedIn = true;
    private static boolean approveNext;
    private static int orderCount;

    /** Test call: replaces the consumable products that the store sells. */
    public static synchronized void setCatalogue(ProductInfo... products) {
        catalogue.clear();
        for (ProductInfo product : products) {
            catalogue.put(product.getProductId(), product);
        }
    }

    /** Test call: signs the device's HUAWEI ID in or out. */
    public static synchronized void setSignedIn(boolean in) {
        signedIn = in;
    }

    /** Test call: the player pays on the next purchase screen. */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /** Test call: every purchase made, consumed or not. */
    public static synchronized List<InAppPurchaseData> getPurchases() {
        List<InAppPurchaseData> all = new ArrayList<>();
        for (JSONObject purchase : purchases) {
            all.add(data(purchase));
        }
        return all;
    }

    private static InAppPurchaseData data(JSONObject purchase) {
        try {
            return new InAppPurchaseData(purchase.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> Task<T> failure(int code, String message) {
        return Task.failed(new IapApiException(new Status(code, message, null)));
    }

    private static JSONObject ownedUnconsumed(String productId) {
        for (JSONObject purchase : purchases) {
            if (purchase.optString("productId").equals(productId) && purchase.optInt("consumptionState") == 0) {
                return purchase;
            }
        }
        return null;
    }
    // endregion

    IapClient() {
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        synchronized (IapClient.class) {
            if (!signedIn) {
                return failure(OrderStatusCode.ORDER_HWID_NOT_LOGIN, "HUAWEI ID is not signed in");
            }
        }
        return Task.succeeded(new IsEnvReadyResult());
    }

    /**
     * Finds the asked products the store sells; a request without ids gets the whole catalogue.
     */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        synchronized (IapClient.class) {
            if (req.getPriceType() == PriceType.IN_APP_CONSUMABLE) {
                List<String> ids = req.getProductIds();
                for (ProductInfo product : catalogue.values()) {
                    if (ids == null || ids.isEmpty() || ids.contains(product.getProductId())) {
                        found.add(product);
                    }
                }
            }
        }
        return Task.succeeded(new ProductInfoResult(found));
    }

    /**
     * Makes the purchase screen's intent. The player's answer on that screen is settled here:
     * paid when a test approved it (the purchase is then owned under the developer payload), else
     * cancelled; the intent carries that answer, as the screen's result data would.
     */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Intent screen = new Intent(ACTION_PURCHASE_SCREEN);
        synchronized (IapClient.class) {
            ProductInfo product = catalogue.get(req.getProductId());
            if (product == null || req.getPriceType() != PriceType.IN_APP_CONSUMABLE) {
                return failure(OrderStatusCode.ORDER_STATE_PARAM_ERROR, "Product " + req.getProductId() + " is not sold");
            }
            if (ownedUnconsumed(product.getProductId()) != null) {
                return failure(OrderStatusCode.ORDER_PRODUCT_OWNED, "Product is already owned");
            }
            if (!approveNext) {
                screen.putExtra("returnCode", OrderStatusCode.ORDER_STATE_CANCEL).putExtra("errMsg", "User canceled");
            } else {
                approveNext = false;
                try {
                    JSONObject purchase = new JSONObject()
                            .put("orderId", "HW" + (++orderCount))
                            .put("productId", product.getProductId())
                            .put("price", product.getMicrosPrice() / 10000)
                            .put("currency", product.getCurrency())
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("consumptionState", 0)
                            .put("developerPayload", req.getDeveloperPayload());
                    purchases.add(purchase);
                    screen.putExtra("returnCode", OrderStatusCode.ORDER_STATE_SUCCESS)
                            .putExtra("inAppPurchaseData", purchase.toString());
                } catch (JSONException e) {
                    return failure(OrderStatusCode.ORDER_STATE_FAILED, e.getMessage());
                }
            }
        }
        return Task.succeeded(new PurchaseIntentResult(new Status(0, "success", screen)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_FAILED),
                data.getStringExtra("inAppPurchaseData"), data.getStringExtra("errMsg"));
    }

    /**
     * @return the purchases owned and not yet consumed
     */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> owned = new ArrayList<>();
        synchronized (IapClient.class) {
            for (JSONObject purchase : purchases) {
                if (req.getPriceType() == PriceType.IN_APP_CONSUMABLE && purchase.optInt("consumptionState") == 0) {
                    owned.add(purchase.toString());
                }
            }
        }
        return Task.succeeded(new OwnedPurchasesResult(owned));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        synchronized (IapClient.class) {
            for (JSONObject purchase : purchases) {
                if (purchase.optString("purchaseToken").equals(req.getPurchaseToken())) {
                    if (purchase.optInt("consumptionState") == 1) {
                        return failure(OrderStatusCode.ORDER_PRODUCT_CONSUMED, "Purchase is already consumed");
                    }
                    try {
                        purchase.put("consumptionState", 1);
                    } catch (JSONException e) {
                        return failure(OrderStatusCode.ORDER_STATE_FAILED, e.getMessage());
                    }
                    return Task.succeeded(new ConsumeOwnedPurchaseResult());
                }
            }
        }
        return failure(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "Purchase is not owned");
    }
}
