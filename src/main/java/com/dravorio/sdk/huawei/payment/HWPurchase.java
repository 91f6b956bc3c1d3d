package com.dravorio.sdk.huawei.payment;

import com.huawei.hms.iap.entity.InAppPurchaseData;

import org.json.JSONException;

/**
 * A Huawei purchase, read from the purchase data that HMS returns. The SDK's order id rides as
 * the developer payload given when the purchase started.
 */
public class HWPurchase {

    private final String purchaseData;
    private final InAppPurchaseData data;

    public HWPurchase(String inAppPurchaseData) throws JSONException {
        purchaseData = inAppPurchaseData;
        data = new InAppPurchaseData(inAppPurchaseData);
    }

    /**
     * @return the SDK's order id that the purchase was bought under
     */
    public String getOrderId() {
        return data.getDeveloperPayload();
    }

    /**
     * @return Huawei's order id
     */
    public String getTransactionId() {
        return data.getOrderID();
    }

    public String getPurchaseToken() {
        return data.getPurchaseToken();
    }

    public boolean getIsConsumed() {
        return data.getConsumptionState() == 1;
    }

    /**
     * @return the purchase data as HMS returned it, which the payment server verifies
     */
    public String getReceipt() {
        return purchaseData;
    }

    public String toJSONString() {
        return purchaseData;
    }
}
