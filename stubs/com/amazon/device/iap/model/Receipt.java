/*
 * Stand-in for the Amazon Appstore IAP SDK (Receipt). See com.amazon.device.iap.PurchasingService.
 */
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final Date purchaseDate = new Date();

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * @return whether the purchase was cancelled (refunded); the stand-in refunds none
     */
    public boolean isCanceled() {
        return false;
    }
}
