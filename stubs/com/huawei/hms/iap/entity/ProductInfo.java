/*
 * Stand-in for Huawei Mobile Services IAP (ProductInfo): a product of the catalogue; a test builds it. See
 * com.huawei.hms.iap.IapClient for how the stand-in store behaves.
 */
package com.huawei.hms.iap.entity;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ProductInfo {

    private final String productId;
    private final String productName;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, String productName, long microsPrice, String currency) {
        this.productId = productId;
        this.productName = productName;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }

    /** The price shown to the player, in its currency. */
    public String getPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(microsPrice / 1000000.0);
    }
}
