package com.dravorio.sdk.amazon.payment;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.dravorio.sdk.utils.JsonUtil;

import org.json.JSONObject;

/**
 * An Amazon receipt with the SDK's order id that it was bought under. The server checks a receipt
 * with Amazon by its receipt id and the Amazon user id, so both go into the receipt data.
 */
public class AmazonPurchase {

    private final String orderId;
    private final String receiptId;
    private final String sku;
    private final String userId;
    private final String marketplace;
    private final long purchaseTime;
    private boolean consumed;

    AmazonPurchase(Receipt receipt, UserData userData, String orderId, boolean consumed) {
        this.orderId = orderId;
        this.receiptId = receipt.getReceiptId();
        this.sku = receipt.getSku();
        this.userId = userData == null ? null : userData.getUserId();
        this.marketplace = userData == null ? null : userData.getMarketplace();
        this.purchaseTime = receipt.getPurchaseDate() == null ? 0 : receipt.getPurchaseDate().getTime();
        this.consumed = consumed;
    }

    /**
     * @return the SDK's order id, or null for a receipt whose order is not known on this device
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * @return Amazon's receipt id
     */
    public String getTransactionId() {
        return receiptId;
    }

    public String getReceipt() {
        return toJSONString();
    }

    /**
     * @return whether the purchase's fulfilment was notified to Amazon
     */
    public boolean getIsConsumed() {
        return consumed;
    }

    void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "receipt_id", receiptId);
        JsonUtil.put(json, "user_id", userId);
        JsonUtil.put(json, "marketplace", marketplace);
        JsonUtil.put(json, "sku", sku);
        JsonUtil.put(json, "order_id", orderId);
        JsonUtil.put(json, "purchase_time", purchaseTime);
        return json.toString();
    }
}
