/*
 * Stand-in for Huawei Mobile Services IAP (InAppPurchaseData): a purchase, read from its JSON. See
 * com.huawei.hms.iap.IapClient for how the stand-in store behaves.
 */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {

    private final JSONObject json;

    public InAppPurchaseData(String inAppPurchaseData) throws JSONException {
        json = new JSONObject(inAppPurchaseData);
    }

    /** Huawei's order id. */
    public String getOrderID() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /** The payload given when the purchase started. */
    public String getDeveloperPayload() {
        return json.optString("developerPayload", null);
    }

    /** @return 1 when consumed, else 0 */
    public int getConsumptionState() {
        return json.optInt("consumptionState");
    }
}
