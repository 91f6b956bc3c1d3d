/*
 * Small org.json helpers: put lets a caller build one object from null through chained calls, as
 * SamsungPurchase.toJSONString does, and buildJSONArray copies an array into a JSONArray.
 */
package com.dravorio.sdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Puts the value into the object, creating the object when it is null.
     */
    public static JSONObject put(JSONObject object, String key, Object value) {
        if (object == null) {
            object = new JSONObject();
        }
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONArray buildJSONArray(Object[] values) {
        JSONArray array = new JSONArray();
        // A null array gives an empty JSONArray, never null.
        if (values != null) {
            for (Object value : values) {
                array.put(value);
            }
        }
        return array;
    }
}
