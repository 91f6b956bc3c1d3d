/*
 * Stand-in for Huawei Mobile Services IAP (OwnedPurchasesReq): a query of owned purchases. See
 * com.huawei.hms.iap.IapClient for how the stand-in store behaves.
 */
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {

    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
