package com.dravorio.sdk.payment;

/**
 * A product as the game sees it: the store's id, texts and price.
 */
public class PZProduct {

    private String productId;
    private String title;
    private String description;
    private String price;
    private float amount;
    private String currency;
    private String payload;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the store's formatted price, as shown to the player
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * @return the game's own data for the purchase, returned with the order
     */
    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "PZProduct{productId=" + productId + ", title=" + title + ", price=" + price
                + ", amount=" + amount + ", currency=" + currency + ", payload=" + payload + "}";
    }
}
