package com.dravorio.sdk.samsung.payment;

/**
 * A product as the Galaxy Store describes it.
 */
public class SamsungProductInfo {

    private final String productID;
    private final String title;
    private final String price;
    private final String priceCurrencyCode;
    private final float amount;

    SamsungProductInfo(String productID, String title, String price, String priceCurrencyCode, float amount) {
        this.productID = productID;
        this.title = title;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.amount = amount;
    }

    public String getProductID() {
        return productID;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the price as the store shows it, with its currency sign
     */
    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public float getAmount() {
        return amount;
    }
}
