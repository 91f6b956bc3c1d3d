/*
 * Carries one order as a mutable bean with a getter and setter for each field and no checks on any
 * value. OperateDatabase writes it and reads it back column by column. Equality and hashing rest
 * on the order id alone, so two orders with the same id count as one whatever their other fields
 * hold.
 */
package com.dravorio.sdk.payment;

import java.util.Objects;

/**
 * An order created on the payment server; the store's transaction id and receipt are added once
 * the store has taken the payment.
 */
public class PZOrder {

    private String orderId;
    private String productId;
    private String productName;
    private String payload;
    private String userId;
    private String playerId;
    private String serverId;
    private String gameId;
    /**
     * The price as a float; OperateDatabase keeps it in a REAL column and reads it back with
     * getFloat.
     */
    private float amount;
    private String currency;
    private String channel;
    private String package_channel;
    /**
     * Null until the store's payment is recorded; for Google Play it holds the store's order id,
     * and for Facebook cloud gaming the payment id.
     */
    private String transactionId;
    /**
     * For Google Play this is the purchase's original JSON; OperateDatabase.queryValidOrders
     * treats an order with a non-empty receipt as paid.
     */
    private String receipt;

    public String getOrderId() {
        return orderId;
    }

    /**
     * Changing the id changes equals and hashCode, so an order's id should not change while the
     * order sits in a hash set or serves as a map key.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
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
     * @return the payment channel (store): googleplay, huawei, samsung, amazon, facebookcloud
     */
    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getPackage_channel() {
        return package_channel;
    }

    public void setPackage_channel(String package_channel) {
        this.package_channel = package_channel;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    /**
     * Two orders are the same when their order ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PZOrder)) return false;
        // Objects.equals makes two orders that both have a null id equal to each other.
        return Objects.equals(orderId, ((PZOrder) o).orderId);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0.
        return Objects.hashCode(orderId);
    }

    @Override
    public String toString() {
        // Only the id, product, amount, currency, channel and transaction id are printed; the
        // receipt, payload and the user, player, server and game ids are left out.
        return "PZOrder{orderId=" + orderId + ", productId=" + productId + ", amount=" + amount
                + ", currency=" + currency + ", channel=" + channel + ", transactionId=" + transactionId + "}";
    }
}
