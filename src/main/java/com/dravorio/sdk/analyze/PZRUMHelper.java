package com.dravorio.sdk.analyze;

import com.dravorio.sdk.utils.Logger;

import java.util.Map;

/**
 * Traces the payment server's API calls: what was asked and how long the answer took.
 */
public class PZRUMHelper {

    private static final String TAG = "pz_rum";

    private static final PZRUMHelper INSTANCE = new PZRUMHelper();

    public static PZRUMHelper getInstance() {
        return INSTANCE;
    }

    public void traceAPIRequestCallback(Map<String, Object> data) {
        Logger.d(TAG, "api request: " + data);
    }

    public void traceAPIRequestCostTime(String url, String httpStatus, String code, String msg, String cost) {
        Logger.d(TAG, "api cost: url=" + url + ", http_status=" + httpStatus + ", code=" + code + ", msg=" + msg + ", cost=" + cost + "ms");
    }
}
