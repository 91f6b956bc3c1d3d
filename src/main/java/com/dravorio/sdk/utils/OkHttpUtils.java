package com.dravorio.sdk.utils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Blocking JSON POSTs to the payment server. Each request leaves its url, HTTP status and cost in
 * the static fields, for the RUM trace that follows it.
 */
public class OkHttpUtils {

    public static final String PAY_HTTP_TAG = "pay";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final long DEFAULT_TIMEOUT_MS = 10 * 1000L;

    private static final OkHttpClient client = new OkHttpClient();

    public static String url;
    public static String http_status;
    /**
     * Milliseconds the last request took.
     */
    public static String cost;

    public static String syncPostRequest(String requestUrl, JSONObject json) {
        return syncPostRequest(requestUrl, json, DEFAULT_TIMEOUT_MS);
    }

    /**
     * @return the response body of a successful (2xx) answer, else null
     */
    public static String syncPostRequest(String requestUrl, JSONObject json, long timeoutMs) {
        url = requestUrl;
        long start = System.currentTimeMillis();
        OkHttpClient timedClient = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
        try (Response response = timedClient.newCall(new Request.Builder()
                .url(requestUrl)
                .post(RequestBody.create(json.toString(), JSON))
                .build()).execute()) {
            http_status = String.valueOf(response.code());
            return response.isSuccessful() && response.body() != null ? response.body().string() : null;
        } catch (Exception e) {
            Logger.w("OkHttpUtils", "POST " + requestUrl + " failed: " + e);
            http_status = null;
            return null;
        } finally {
            cost = String.valueOf(System.currentTimeMillis() - start);
        }
    }

    public static JSONObject getPostJsonData(Map<String, Object> data) {
        return new JSONObject(data);
    }
}
