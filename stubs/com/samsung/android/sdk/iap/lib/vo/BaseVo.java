/*
 * Stand-in for the Samsung Galaxy Store IAP SDK (BaseVo: what every item description holds, read from the store's JSON), which needs the Galaxy Store app.
 * See IapHelper for how the stand-in store behaves.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseVo {
    private final String itemId;
    private final String itemName;
    private final Double itemPrice;
    private final String itemPriceString;
    private final String currencyCode;
    private final String jsonString;

    public BaseVo(String jsonString) {
        JSONObject json = parse(jsonString);
        itemId = json.optString("mItemId");
        itemName = json.optString("mItemName");
        itemPrice = json.optDouble("mItemPrice");
        itemPriceString = json.optString("mItemPriceString");
        currencyCode = json.optString("mCurrencyCode");
        this.jsonString = jsonString;
    }

    static JSONObject parse(String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getJsonString() {
        return jsonString;
    }
}
