package com.dravorio.sdk.samsung.payment;

import com.dravorio.sdk.utils.JsonUtil;

import org.json.JSONObject;

/**
 * A Galaxy Store purchase: the SDK's order id rides as its pass-through param, the store's
 * purchase id is the transaction id, and the store's JSON for it is the receipt.
 */
public class SamsungPurchase {

    private final String productId;
    private final String orderId;
    private final String transactionId;
    private final String receipt;
    private volatile boolean consumed;

    SamsungPurchase(String productId, String orderId, String transactionId, String receipt) {
        this.productId = productId;
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.receipt = receipt;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getReceipt() {
        return receipt;
    }

    /**
     * @return whether this purchase has been consumed through PZSamsungHelper.consumePurchase
     */
    public boolean getIsConsumed() {
        return consumed;
    }

    void setConsumed() {
        consumed = true;
    }

    public String toJSONString() {
        JSONObject json = JsonUtil.put(null, "productId", productId);
        JsonUtil.put(json, "orderId", orderId);
        JsonUtil.put(json, "transactionId", transactionId);
        JsonUtil.put(json, "consumed", consumed);
        return json.toString();
    }
}
