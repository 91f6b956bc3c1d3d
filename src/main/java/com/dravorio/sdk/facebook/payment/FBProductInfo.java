package com.dravorio.sdk.facebook.payment;

import org.json.JSONObject;

/**
 * A product of the cloud-gaming catalogue, read from the library's JSON: productID, title, price
 * (the text shown to the player), priceCurrencyCode and priceAmount (the price as a number).
 */
public class FBProductInfo {

    private final String productID;
    private final String title;
    private final String price;
    private final String priceCurrencyCode;
    private final float amount;

    public FBProductInfo(JSONObject json) {
        productID = json.optString("productID");
        title = json.optString("title");
        price = json.optString("price");
        priceCurrencyCode = json.optString("priceCurrencyCode");
        amount = (float) json.optDouble("priceAmount", 0);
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

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public float getAmount() {
        return amount;
    }
}
