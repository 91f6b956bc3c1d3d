/*
 * Stand-in for Google Play Billing (Purchase), which needs the Play Store app and its billing service.
 * See BillingClient for how the stand-in store behaves.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    public static class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }
    }

    private final String orderId;
    private final String productId;
    final String productType;
    private final String purchaseToken;
    private final int purchaseState;
    private final String obfuscatedAccountId;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String orderId, String productId, String productType, String purchaseToken, int purchaseState, String obfuscatedAccountId) {
        this.orderId = orderId;
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.purchaseTime = System.currentTimeMillis();
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getProducts() {
        return List.of(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    }

    public String getOriginalJson() {
        try {
            // PURCHASED writes purchaseState 0, while PENDING or UNSPECIFIED_STATE writes 4; a
            // null account id leaves that key out.
            return new JSONObject()
                    .put("orderId", orderId)
                    .put("productId", productId)
                    .put("purchaseTime", purchaseTime)
                    .put("purchaseState", purchaseState == PurchaseState.PURCHASED ? 0 : 4)
                    .put("purchaseToken", purchaseToken)
                    .put("obfuscatedAccountId", obfuscatedAccountId)
                    .put("acknowledged", acknowledged)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }
}
