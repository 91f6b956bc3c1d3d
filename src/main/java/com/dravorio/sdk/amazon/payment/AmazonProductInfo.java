package com.dravorio.sdk.amazon.payment;

import com.amazon.device.iap.model.Product;

/**
 * A product as Amazon sells it to the signed-in user: its price is a display string of the user's
 * marketplace, and the amount and currency come from the payment server's conversion.
 */
public class AmazonProductInfo {

    private final String productID;
    private final String title;
    private final String price;
    private final String description;
    private final String marketPlace;
    private float amount;
    private String priceCurrencyCode;

    AmazonProductInfo(Product product, String marketPlace) {
        this.productID = product.getSku();
        this.title = product.getTitle();
        this.price = product.getPrice();
        this.description = product.getDescription();
        this.marketPlace = marketPlace;
    }

    public String getProductID() {
        return productID;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getMarketPlace() {
        return marketPlace;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }
}
