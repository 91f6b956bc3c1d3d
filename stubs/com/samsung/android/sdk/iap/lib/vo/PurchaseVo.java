/*
 * Stand-in for the Samsung Galaxy Store IAP SDK (PurchaseVo), which needs the Galaxy Store app.
 * See IapHelper for how the stand-in store behaves.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

public class PurchaseVo extends BaseVo {
    private final String purchaseId;
    private final String passThroughParam;

    public PurchaseVo(String jsonString) {
        super(jsonString);
        JSONObject json = parse(jsonString);
        purchaseId = json.optString("mPurchaseId");
        passThroughParam = json.optString("mPassThroughParam");
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }
}
