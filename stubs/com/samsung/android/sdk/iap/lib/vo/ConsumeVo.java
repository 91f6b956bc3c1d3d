/*
 * Stand-in for the Samsung Galaxy Store IAP SDK (ConsumeVo), which needs the Galaxy Store app.
 * See IapHelper for how the stand-in store behaves.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

public class ConsumeVo {
    private final String purchaseId;
    private final int statusCode;
    private final String statusString;

    public ConsumeVo(String jsonString) {
        JSONObject json = BaseVo.parse(jsonString);
        purchaseId = json.optString("mPurchaseId");
        statusCode = json.optInt("mStatusCode");
        statusString = json.optString("mStatusString");
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusString() {
        return statusString;
    }
}
