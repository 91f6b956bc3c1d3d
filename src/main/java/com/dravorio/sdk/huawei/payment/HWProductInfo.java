package com.dravorio.sdk.huawei.payment;

import com.huawei.hms.iap.entity.ProductInfo;

/**
 * A product that Huawei sells, as the payment helper reads it.
 */
public class HWProductInfo {

    private final String productId;
    private final String title;
    private final String price;
    private final String currency;
    private final float amount;

    public HWProductInfo(ProductInfo info) {
        productId = info.getProductId();
        title = info.getProductName();
        price = info.getPrice();
        currency = info.getCurrency();
        amount = info.getMicrosPrice() / 1000000f;
    }

    public String getProductID() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the price shown to the player, with its currency sign
     */
    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return currency;
    }

    public float getAmount() {
        return amount;
    }
}
