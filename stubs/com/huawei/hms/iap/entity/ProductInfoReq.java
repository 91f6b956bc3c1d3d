/*
 * Stand-in for Huawei Mobile Services IAP (ProductInfoReq): a catalogue query. See
 * com.huawei.hms.iap.IapClient for how the stand-in store behaves.
 */
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq {

    private int priceType;
    private List<String> productIds;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }
}
