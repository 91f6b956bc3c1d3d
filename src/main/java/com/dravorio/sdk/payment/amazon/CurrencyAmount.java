package com.dravorio.sdk.payment.amazon;

import org.json.JSONObject;

/**
 * A price in the marketplace's currency, as the payment server converts it.
 */
public class CurrencyAmount {

    private final double amount;
    private final String currency;

    public CurrencyAmount(JSONObject json) {
        amount = json.optDouble("amount");
        currency = json.optString("currency");
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
