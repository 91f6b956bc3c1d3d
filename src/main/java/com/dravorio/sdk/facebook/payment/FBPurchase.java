package com.dravorio.sdk.facebook.payment;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A purchase as the cloud-gaming library returns it: the order id rides as developerPayload, the
 * store's transaction id is paymentID, and signedRequest is its signed proof.
 */
public class FBPurchase {

    private final JSONObject json;

    public FBPurchase(JSONObject json) {
        this.json = json;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean getIsConsumed() {
        return json.optBoolean("isConsumed");
    }

    /**
     * @return the order id that the purchase was made under, or null
     */
    public String getDeveloperPayload() {
        return json.optString("developerPayload", null);
    }

    public String getPaymentID() {
        return json.optString("paymentID");
    }

    /**
     * @return the signed request, or the purchase's JSON when the library gave none
     */
    public String getReceipt() {
        String signedRequest = json.optString("signedRequest");
        return TextUtils.isEmpty(signedRequest) ? toJSONString() : signedRequest;
    }

    public String toJSONString() {
        return json.toString();
    }
}
