/*
 * Builds payment requests for the SDK's backend, posts them on a background executor, and hands
 * the parsed outcome to a caller-supplied listener. Order creation merges app data with game,
 * user, player, product and channel fields and turns a successful reply into a PZOrder. Order
 * verification posts a caller-supplied map, either asynchronously with a listener or synchronously
 * with the raw reply returned. A currency lookup maps price keys to CurrencyAmount objects. The
 * create and verify paths share the static ret_code and msg fields, which each fills from its
 * reply, passes to the RUM request-cost trace and then resets to null.
 */
package com.dravorio.sdk.payment.google.core;

import android.text.TextUtils;
import android.util.Log;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.analyze.PZMonitor;
import com.dravorio.sdk.analyze.PZRUMHelper;
import com.dravorio.sdk.data.PZAppData;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.amazon.CurrencyAmount;
import com.dravorio.sdk.utils.JsonUtil;
import com.dravorio.sdk.utils.OkHttpUtils;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PayHelper {

    /**
     * Result code of the current create or verify reply, as a string, kept only until the RUM
     * trace reads it; it is set only when the reply parses, so after a parse failure the trace
     * gets whatever value it still holds.
     */
    private static String ret_code;
    /**
     * Reply message or exception text for the RUM trace, set just before the trace and set back to
     * null right after it.
     */
    private static String msg;

    /**
     * Gets 0 and a map of amounts on success, or a non-zero code and a null map on failure.
     */
    public interface CurrencyAmountListener {
        void onCurrencyAmount(int ret, String msg, Map<String, CurrencyAmount> map);
    }

    /**
     * The order is non-null only when ret is 0.
     */
    public interface CreateOrderListener {
        void onCreateOrder(int ret, String msg, PZOrder order);
    }

    public interface VerifyOrderListener {
        void onVerifyOrder(int ret, String msg);
    }

    /**
     * Creates a server-side order for the fixed "googleplay" channel. It returns at once; the
     * listener fires later on an executor thread with 0 and the order, the server's code and msg,
     * 10000 for an empty reply, or 50001 or 52005 for local JSON failures.
     */
    public static void createOrderRequest(final PZProduct product, final CreateOrderListener createOrderListener) {
        // Starts from the common app data object, so the payment fields below are added on top of
        // those keys.
        final JSONObject json = PZAppData.toJSON();
        try {
            json.put("appid", PZPlatform.getInstance().getConfig().getGameId());
            json.put("appservid", PZPlatform.getInstance().getConfig().getCallbackId());
            json.put("fpid", PZAccount.getInstance().getCurrentUserInfo().getUserId());
            json.put("game_uid", PZPlatform.getPlayer().getPlayerId());
            json.put("channel", "googleplay");
            json.put("product_id", product.getProductId());
            // product_id and real_product_id both carry the same product id.
            json.put("real_product_id", product.getProductId());
            json.put("package_channel", PZChannelConfig.getInstance().getChannel());
            json.put("developer_payload", product.getPayload());
            json.put("currency", product.getCurrency());
            json.put("http_tag", OkHttpUtils.PAY_HTTP_TAG);
        } catch (JSONException e) {
            if (createOrderListener != null) {
                createOrderListener.onCreateOrder(52005, "Create order request data Exception !", null);
            }
            e.printStackTrace();
        }

        // The post is blocking, so it runs on the shared executor rather than on the caller's
        // thread.
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("PayHelper", "createOrder request==" + json);
                String createOrderResult = OkHttpUtils.syncPostRequest(Constant.paymentOrderUrl, json);
                Log.d("PayHelper", "createOrder result=" + createOrderResult);
                // A null or empty reply skips parsing and the RUM trace and is reported as 10000
                // to both the listener and the monitor.
                if (!TextUtils.isEmpty(createOrderResult)) {
                    try {
                        JSONObject result = new JSONObject(createOrderResult);
                        // optInt yields 0 when "code" is missing, so a reply without a code counts
                        // as success.
                        int code = result.optInt("code");
                        if (code == 0) {
                            // If "data" is missing, optString gives "", and new JSONObject("")
                            // throws, which lands in the catch below as 50001.
                            JSONObject dataObject = new JSONObject(result.optString("data"));
                            String orderId = dataObject.optString("order_id");
                            // The order is filled from the product and the current platform,
                            // account and player state at reply time; only the order id comes from
                            // the server.
                            PZOrder order = new PZOrder();
                            order.setProductId(product.getProductId());
                            order.setProductName(product.getTitle());
                            order.setOrderId(orderId);
                            order.setPayload(product.getPayload());
                            order.setUserId(PZAccount.getInstance().getCurrentUserInfo().getUserId());
                            order.setPlayerId(PZPlatform.getPlayer().getPlayerId());
                            order.setServerId(PZPlatform.getPlayer().getServerId());
                            order.setAmount(product.getAmount());
                            order.setCurrency(product.getCurrency());
                            order.setGameId(PZPlatform.getInstance().getConfig().getGameId());
                            order.setChannel("googleplay");
                            order.setPackage_channel(PZChannelConfig.getInstance().getChannel());
                            if (createOrderListener != null) {
                                createOrderListener.onCreateOrder(0, "", order);
                            }
                        } else {
                            if (createOrderListener != null) {
                                createOrderListener.onCreateOrder(code, result.optString("msg"), null);
                            }
                            // Only a non-zero server code and an empty reply are sent to the
                            // monitor; success and parse failures are not.
                            handleCreateOrderMonitor(code, result.optString("msg"), Constant.paymentOrderUrl, product);
                        }
                        // Recorded after the listener call, so the listener has already run before
                        // the trace data is set.
                        ret_code = String.valueOf(code);
                        msg = result.optString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse error only msg is set; ret_code keeps its prior value.
                        msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                        if (createOrderListener != null) {
                            createOrderListener.onCreateOrder(50001, "Parse create order data exception !", null);
                        }
                    }
                    // The URL, HTTP status and cost are read from OkHttpUtils' static fields after
                    // the post, together with this class's ret_code and msg.
                    PZRUMHelper.getInstance().traceAPIRequestCostTime(OkHttpUtils.url, OkHttpUtils.http_status, ret_code, msg, OkHttpUtils.cost);
                    // http_status, cost, ret_code and msg are cleared after each trace; url is
                    // left as it is.
                    OkHttpUtils.http_status = null;
                    OkHttpUtils.cost = null;
                    ret_code = null;
                    msg = null;
                } else {
                    if (createOrderListener != null) {
                        createOrderListener.onCreateOrder(10000, "Network request exception !", null);
                    }
                    handleCreateOrderMonitor(10000, "Network request exception !", Constant.paymentOrderUrl, product);
                }
            }
        });
    }

    /**
     * Same flow as the overload above, except that the given channel is sent in the request and
     * stored on the returned order instead of "googleplay".
     */
    public static void createOrderRequest(final PZProduct product, final String channel, final CreateOrderListener createOrderListener) {
        final JSONObject json = PZAppData.toJSON();
        try {
            json.put("appid", PZPlatform.getInstance().getConfig().getGameId());
            json.put("appservid", PZPlatform.getInstance().getConfig().getCallbackId());
            json.put("fpid", PZAccount.getInstance().getCurrentUserInfo().getUserId());
            json.put("game_uid", PZPlatform.getPlayer().getPlayerId());
            // The caller's channel replaces the fixed "googleplay" value; a null channel is passed
            // to put as it is.
            json.put("channel", channel);
            json.put("product_id", product.getProductId());
            json.put("real_product_id", product.getProductId());
            json.put("package_channel", PZChannelConfig.getInstance().getChannel());
            json.put("developer_payload", product.getPayload());
            json.put("currency", product.getCurrency());
            json.put("http_tag", OkHttpUtils.PAY_HTTP_TAG);
        } catch (JSONException e) {
            if (createOrderListener != null) {
                createOrderListener.onCreateOrder(52005, "Create order request data Exception !", null);
            }
            e.printStackTrace();
        }

        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("PayHelper", "createOrder request==" + json);
                String createOrderResult = OkHttpUtils.syncPostRequest(Constant.paymentOrderUrl, json);
                Log.d("PayHelper", "createOrder result=" + createOrderResult);
                if (!TextUtils.isEmpty(createOrderResult)) {
                    try {
                        JSONObject result = new JSONObject(createOrderResult);
                        int code = result.optInt("code");
                        if (code == 0) {
                            JSONObject dataObject = new JSONObject(result.optString("data"));
                            String orderId = dataObject.optString("order_id");
                            PZOrder order = new PZOrder();
                            order.setProductId(product.getProductId());
                            order.setProductName(product.getTitle());
                            order.setOrderId(orderId);
                            order.setPayload(product.getPayload());
                            order.setUserId(PZAccount.getInstance().getCurrentUserInfo().getUserId());
                            order.setPlayerId(PZPlatform.getPlayer().getPlayerId());
                            order.setServerId(PZPlatform.getPlayer().getServerId());
                            order.setAmount(product.getAmount());
                            order.setCurrency(product.getCurrency());
                            order.setGameId(PZPlatform.getInstance().getConfig().getGameId());
                            // The order echoes the requested channel, so callers can tell which
                            // store an order was created for.
                            order.setChannel(channel);
                            order.setPackage_channel(PZChannelConfig.getInstance().getChannel());
                            if (createOrderListener != null) {
                                createOrderListener.onCreateOrder(0, "", order);
                            }
                        } else {
                            if (createOrderListener != null) {
                                createOrderListener.onCreateOrder(code, result.optString("msg"), null);
                            }
                            handleCreateOrderMonitor(code, result.optString("msg"), Constant.paymentOrderUrl, product);
                        }
                        ret_code = String.valueOf(code);
                        msg = result.optString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                        if (createOrderListener != null) {
                            createOrderListener.onCreateOrder(50001, "Parse create order data exception !", null);
                        }
                    }
                    PZRUMHelper.getInstance().traceAPIRequestCostTime(OkHttpUtils.url, OkHttpUtils.http_status, ret_code, msg, OkHttpUtils.cost);
                    OkHttpUtils.http_status = null;
                    OkHttpUtils.cost = null;
                    ret_code = null;
                    msg = null;
                } else {
                    if (createOrderListener != null) {
                        createOrderListener.onCreateOrder(10000, "Network request exception !", null);
                    }
                    handleCreateOrderMonitor(10000, "Network request exception !", Constant.paymentOrderUrl, product);
                }
            }
        });
    }

    /**
     * Sends create-order failures to PZMonitor with the code, message, URL and product.
     */
    private static void handleCreateOrderMonitor(int ret, String msg, String url, PZProduct product) {
        PZMonitor.reportCreateOrder(ret, msg, url, product);
    }

    /**
     * Posts verification data asynchronously; the listener gets the server's code and "message",
     * 50001 on a parse error, or 10000 on an empty reply.
     */
    public static void verifyOrderRequest(final Map<String, Object> data, final VerifyOrderListener verifyOrderListener) {
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject dataJson = OkHttpUtils.getPostJsonData(data);
                try {
                    // A failure to add http_tag is only printed; the request is still sent without
                    // it.
                    dataJson.put("http_tag", OkHttpUtils.PAY_HTTP_TAG);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("PayHelper", "verifyOrder request=" + dataJson);
                String verifyOrderResult = OkHttpUtils.syncPostRequest(Constant.paymentCallbackUrl, dataJson);
                Log.d("PayHelper", "verifyOrder result=" + verifyOrderResult);
                if (!TextUtils.isEmpty(verifyOrderResult)) {
                    int code;
                    String msg;
                    try {
                        JSONObject result = new JSONObject(verifyOrderResult);
                        code = result.optInt("code");
                        // The listener is given the "message" field, while the RUM trace below
                        // records the "msg" field, so the two can differ.
                        msg = result.optString("message");
                        if (verifyOrderListener != null) {
                            verifyOrderListener.onVerifyOrder(code, msg);
                        }
                        ret_code = String.valueOf(code);
                        // The static field is named in full because the local variable msg shadows
                        // it inside this block.
                        PayHelper.msg = result.optString("msg");
                    } catch (JSONException e) {
                        PayHelper.msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                        e.printStackTrace();
                        if (verifyOrderListener != null) {
                            verifyOrderListener.onVerifyOrder(50001, "Parse verify order data exception !");
                        }
                    }
                    PZRUMHelper.getInstance().traceAPIRequestCostTime(OkHttpUtils.url, OkHttpUtils.http_status, ret_code, PayHelper.msg, OkHttpUtils.cost);
                    OkHttpUtils.http_status = null;
                    OkHttpUtils.cost = null;
                    ret_code = null;
                    PayHelper.msg = null;
                } else {
                    // An empty reply reaches only the listener; unlike order creation, nothing is
                    // reported to the monitor or the trace.
                    if (verifyOrderListener != null) {
                        verifyOrderListener.onVerifyOrder(10000, "Verify order failed !");
                    }
                }
            }
        });
    }

    /**
     * Blocking variant for callers already off the main thread: it returns the raw reply text, or
     * null if anything throws while building or sending.
     */
    public static String verifyOrderRequest(Map<String, Object> data) {
        // Stays "" only if the post returns it; any Throwable returns null instead, so callers can
        // tell an exception from an empty reply.
        String syncPostRequestResult = "";
        try {
            final JSONObject dataJson = OkHttpUtils.getPostJsonData(data);
            dataJson.put("http_tag", OkHttpUtils.PAY_HTTP_TAG);
            Log.d("PayHelper", "verifyOrder http request=" + dataJson);
            // Passes an explicit timeout value of 1000 * 30, unlike the async path, which uses the
            // two-argument post.
            syncPostRequestResult = OkHttpUtils.syncPostRequest(Constant.paymentCallbackUrl, dataJson, 1000 * 30L);
            Log.d("PayHelper", "verifyOrder http result=" + syncPostRequestResult);
        } catch (Throwable throwable) {
            return null;
        }
        return syncPostRequestResult;
    }

    /**
     * Looks up local-currency amounts for a set of prices on a channel and marketplace. The
     * listener is called without a null check, so it must not be null. An empty reply gives 10000.
     */
    public static void getCurrencyAmount(String channel, String marketplace, Set<String> prices, CurrencyAmountListener currencyAmountListener) {
        // The request body is built inside the task, so the prices set is read on the executor
        // thread, not at call time.
        ThreadPoolManager.EXECUTOR.execute(() -> {
            JSONObject object = PZAppData.toJSON();
            JsonUtil.put(object, "channel", channel);
            JsonUtil.put(object, "marketplace", marketplace);
            // The set's iteration order decides the array order in the request.
            JsonUtil.put(object, "price", JsonUtil.buildJSONArray(prices.toArray()));
            JsonUtil.put(object, "http_tag", OkHttpUtils.PAY_HTTP_TAG);
            String result = OkHttpUtils.syncPostRequest(Constant.paymentPriceUrl, object);
            Log.d("PayHelper", "getCurrencyAmount result=" + result);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    // A default of -1 makes a reply without "code" a failure, the opposite of
                    // order creation, where a missing code reads as 0.
                    int code = resultJSON.optInt("code", -1);
                    if (code == 0) {
                        JSONObject data = resultJSON.optJSONObject("data");
                        Map<String, CurrencyAmount> map = new HashMap<>();
                        // A success with a missing or empty "data" object still reports 0 with an
                        // empty map, not null.
                        if (data != null && data.length() > 0) {
                            Iterator<String> iterator = data.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                // Each top-level key maps to a CurrencyAmount built from its
                                // nested object; a non-object value gives optJSONObject null,
                                // which goes to the constructor as it is.
                                map.put(key, new CurrencyAmount(data.optJSONObject(key)));
                            }
                        }
                        currencyAmountListener.onCurrencyAmount(0, "success", map);
                    } else {
                        currencyAmountListener.onCurrencyAmount(code, "getCurrencyAmount fail", null);
                    }
                } catch (Exception e) {
                    // Catches any Exception from parsing or from building entries and reports -1
                    // with the exception message appended.
                    currencyAmountListener.onCurrencyAmount(-1, "getCurrencyAmount fail +" + e.getMessage(), null);
                }
            } else {
                // No RUM trace or monitor report is made on this path; only the listener hears of
                // the empty reply.
                currencyAmountListener.onCurrencyAmount(10000, "Network request exception !", null);
            }
        });
    }
}
