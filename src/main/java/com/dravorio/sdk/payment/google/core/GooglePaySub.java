/*
 * Wraps Google Play Billing product lookups and server-side order verification for the SDK's
 * payment flow. Product queries go through the subclass-supplied repository: in-app products are
 * queried first, then subscriptions as a fallback, and results are cached in two static maps keyed
 * by product ID. These caches are what querySkuDetailsByProductId later reads. Product details are
 * turned into PZProduct objects and delivered through the PZGooglePlayIAP payment listener.
 * verifyOrder posts an order to the verification endpoint, retries when the response is empty,
 * deletes the local order record when the server accepts it, and reports timing and failures to
 * RUM.
 */
package com.dravorio.sdk.payment.google.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.analyze.PZMonitor;
import com.dravorio.sdk.analyze.PZRUMHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.google.PZGooglePlayIAP;
import com.dravorio.sdk.payment.google.db.OperateDatabase;
import com.dravorio.sdk.utils.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 谷歌支付基础实现,包括商品信息查询, 订阅商品查询, 商品数据格式化, 订单校验等
 */
public abstract class GooglePaySub {

    /**
     * Not assigned in this class, but every query method dereferences it, so a subclass must set
     * it before any product lookup.
     */
    protected BillingRepository repository;
    /**
     * Holds the server's result code only between parsing the verification response and the
     * cost-time trace, then is reset to null.
     */
    private String ret_code;

    protected static final String TAG = "pz_google_iap";
    /**
     * Static caches shared by every instance and filled as a side effect of the query callbacks;
     * values are ProductDetails stored as Object and cast back on lookup.
     */
    static Map<String, Object> inapp = new HashMap<>();
    static Map<String, Object> subs = new HashMap<>();

    /**
     * 订单校验,请求失败时按retry次数重试
     */
    public synchronized void verifyOrder(final Context context, final PZOrder order, final boolean isRepair, int retry) {
        // is_first is 0 for a repair (re-verification of a stored order) and 1 for a fresh
        // purchase.
        Map<String, Object> requestData = formatRequestData(order);
        requestData.put("is_first", isRepair ? 0 : 1);
        
        // RUM收集数据
        Map<String, Object> detail = new HashMap<>();
        detail.put("order_id", order.getOrderId());
        detail.put("transaction_id", order.getTransactionId());
        detail.put("is_first", !isRepair ? 1 : 0);//是否是首次发起校验API
        PZRUMHelper.getInstance().traceAPIRequestCallback(detail);
        //end RUM
        String jsonData = PayHelper.verifyOrderRequest(requestData);
        // An empty or null response counts as a request failure and goes to the retry branch below
        // rather than to JSON parsing.
        if (!TextUtils.isEmpty(jsonData)) {
            String msg = "";
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");
                // Codes 0 and 30008 both clear the stored order, so it will not be re-verified
                // later; any other code leaves it stored and is reported to the monitor.
                if (code == 0 || code == 30008) {//code:30008也需要删除本地记录
                    //订单交付成功
                    OperateDatabase.getInstance().deleteOrder(order.getOrderId());// 删除本地订单信息
                } else {
                    //订单交付失败
                    PZMonitor.reportVerifyOrder(code, message, Constant.paymentCallbackUrl, order);//订单校验失败,RUM进行上报
                }
                // Only code 0 counts as a completed payment for analytics; 30008 removes the
                // record but is not tracked.
                if (code == 0) {
                    //谷歌交易成功 追踪
                    Analyze.tracePayment(context, order);
                }
                // Repair verifications notify the listener only on success, while fresh purchases
                // always receive the server's code and message, including failures.
                if (isRepair) {
                    if (code == 0) {
                        //补单成功后才执行
                        PZGooglePlayIAP.getInstance().getPaymentListener().onRepairOrder(code, "Repair order successful !", order);
                    }
                } else {
                    //正常订单
                    PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(code, message, order);
                }
                ret_code = String.valueOf(code);
                msg = jsonObject.optString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
                // On a parse failure, ret_code keeps whatever value it held before this point,
                // which the trace below reports.
                msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                if (!isRepair) {
                    // A fresh purchase gets code 10000 with a null order, so the listener cannot
                    // tell which order failed; repairs stay silent.
                    PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(10000, "Parse verify order data failed !", null);
                }
            }
            //RUM 上报请求耗时
            PZRUMHelper.getInstance().traceAPIRequestCostTime(OkHttpUtils.url, OkHttpUtils.http_status, ret_code, msg, OkHttpUtils.cost);
            // These static request metrics are cleared after being reported so the next trace does
            // not reuse them.
            OkHttpUtils.http_status = null;
            OkHttpUtils.cost = null;
            ret_code = null;
        } else {
            if (retry > 0) {
                // The recursive call re-enters this synchronized method on the same monitor, which
                // Java permits. It allows retry + 1 attempts in total; for example, retry = 2
                // gives up to three requests.
                verifyOrder(context, order, isRepair, retry - 1);
            } else {
                //异常原因: 发送请求失败
                if (!isRepair) {
                    PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(10000, "Verify order failed !", null);
                }
            }
        }
    }

    /**
     * Maps PZOrder fields onto the key names the verification request expects; receipt_data
     * carries Google's purchase token/receipt.
     */
    private Map<String, Object> formatRequestData(PZOrder order) {
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("fpid", order.getUserId());
        requestData.put("game_uid", order.getPlayerId());
        requestData.put("appid", order.getGameId());
        requestData.put("appservid", order.getServerId());
        requestData.put("package_channel", order.getPackage_channel());
        requestData.put("channel", order.getChannel());//支付渠道
        requestData.put("order_id", order.getOrderId());
        requestData.put("developer_payload", order.getPayload());
        requestData.put("amount", order.getAmount());
        requestData.put("currency", order.getCurrency());
        requestData.put("transaction_id", order.getTransactionId());
        requestData.put("receipt_data", order.getReceipt());//谷歌返回的凭证,校验订单有效性用
        return requestData;
    }

    /**
     * 根据商品详情生成PZProduct
     */
    protected PZProduct formatProductForOrder(PZProduct pzProduct, ProductDetails skuDetails) {
        // Only ID and payload come from the caller's product; title, description and pricing come
        // from Google's details.
        PZProduct product = new PZProduct();
        product.setProductId(pzProduct.getProductId());
        product.setPayload(pzProduct.getPayload());
        product.setTitle(skuDetails.getTitle());
        product.setDescription(skuDetails.getDescription());
        String priceCurrencyCode = null;
        long priceAmountMicros = 0;
        String price = null;
        // Product types other than "inapp" take the subscription path, which reads the first
        // pricing phase of the first offer.
        if ("inapp".equals(skuDetails.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetails.getOneTimePurchaseOfferDetails();
            if (offerDetails != null) {
                priceCurrencyCode = offerDetails.getPriceCurrencyCode();
                priceAmountMicros = offerDetails.getPriceAmountMicros();
                price = offerDetails.getFormattedPrice();
            }
        } else {
            if (skuDetails.getSubscriptionOfferDetails() != null
                    && !skuDetails.getSubscriptionOfferDetails().isEmpty()
                    && !skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
                ProductDetails.PricingPhase pricingPhase = skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                priceAmountMicros = pricingPhase.getPriceAmountMicros();
                price = pricingPhase.getFormattedPrice();
            }
        }
        // A zero micros value, whether from a missing offer or no pricing phase, leaves amount,
        // currency and price unset. Otherwise micros are divided by one million, so 4990000
        // becomes 4.99f.
        if (priceAmountMicros != 0) {
            product.setAmount(priceAmountMicros / 1000000f);
            product.setCurrency(priceCurrencyCode);
            product.setPrice(price);
        }
        return product;
    }

    /**
     * 查询商品详细信息
     */
    protected void getSkuDetails(final List<String> productIdList) {
        // Reports 52001 without querying Google.
        if (productIdList.isEmpty()) {
            PZGooglePlayIAP.getInstance().getPaymentListener().onLocalizedProducts(52001, "Product IDs list is empty !", null);
            return;
        }

        repository.querySkuDetailsAsync(BillingClient.ProductType.INAPP, productIdList, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {//获取内购商品信息成功

                // Fewer in-app results than requested IDs suggests some IDs are subscriptions. For
                // example, 3 IDs requested with 2 in-app results triggers a SUBS query that reuses
                // the full ID list.
                if (productIdList.size() > skuDetailsList.size()) { //返回数量少于请求数量,可能含有订阅商品
                    for (ProductDetails s : skuDetailsList) {
                        inapp.put(s.getProductId(), s);
                    }
                    if (repository.isSubscriptionSupported()) {//支持订阅商品的查询
                        // The final listener callback is deferred to the subscription callback,
                        // which merges both lists.
                        getSkuDetailsSubs(productIdList, skuDetailsList);
                    } else {//不支持订阅商品
                        Log.w(TAG, "Current device not support Subscription, So not query subscription product!");
                        convert(skuDetailsList);
                    }
                } else {
                    for (ProductDetails s : skuDetailsList) {
                        inapp.put(s.getProductId(), s);
                    }
                    convert(skuDetailsList);
                }
            } else {
                // Any non-OK response, or a null list, fails the whole batch with 52001 and
                // Google's debug message.
                PZGooglePlayIAP.getInstance().getPaymentListener().onLocalizedProducts(52001, billingResult.getDebugMessage(), null);
                //RUM
                handleLocalProduct("code=52001, message=" + billingResult.getDebugMessage());
                //end RUM
            }
        });
    }

    private void getSkuDetailsSubs(List<String> productIdList, final List<ProductDetails> dataList) {
        repository.querySkuDetailsAsync(BillingClient.ProductType.SUBS, productIdList, (billingResultSubs, skuDetailsListSubs) -> {
            // A failed subscription query is only logged; the in-app results are still delivered
            // below with code 0.
            if (billingResultSubs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails s : skuDetailsListSubs) {
                    subs.put(s.getProductId(), s);
                }
            } else {
                //获取订阅商品信息失败
                Log.w(TAG, "Acquire  subs skuDetails failed !");
            }
            // The merged list puts in-app results first, then subscriptions; either list may be
            // null and is then skipped.
            int size = (dataList == null) ? 0 : dataList.size();
            size += (skuDetailsListSubs == null) ? 0 : skuDetailsListSubs.size();
            List<ProductDetails> skuDetailsList = new ArrayList<>(size);
            if (dataList != null) {
                skuDetailsList.addAll(dataList);
            }
            if (skuDetailsListSubs != null) {
                skuDetailsList.addAll(skuDetailsListSubs);
            }
            convert(skuDetailsList);
        });
    }

    /**
     * Each product is built fresh with only its ID, so payloads are empty here. Success code 0 is
     * sent even when the list is empty.
     */
    private void convert(List<ProductDetails> skuDetailsList) {
        List<PZProduct> productList = new ArrayList<>();
        for (ProductDetails skuDetails : skuDetailsList) {
            PZProduct product = new PZProduct();
            product.setProductId(skuDetails.getProductId());
            productList.add(formatProductForOrder(product, skuDetails));
        }
        PZGooglePlayIAP.getInstance().getPaymentListener().onLocalizedProducts(0, "Acquire product details successful !", productList);
    }


    /**
     * Reads only the caches, without a network query; it returns null until a query has stored the
     * ID, and prefers the in-app entry when both maps hold it. A failing cast is caught and also
     * yields null.
     */
    protected ProductDetails querySkuDetailsByProductId(String productId) {
        ProductDetails skuDetail = null;
        try {
            skuDetail = (ProductDetails) inapp.get(productId);
            if (skuDetail == null) {
                skuDetail = (ProductDetails) subs.get(productId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return skuDetail;
    }

    /**
     * Single-ID lookup that tries the in-app type first. Either a non-OK response or an empty
     * result falls through to the subscription lookup, so the listener receives exactly one
     * callback: the details or null.
     */
    protected void getSkuDetail(final String productId, final GetSkuDetailListener skuDetailListener) {
        List<String> productIdList = new ArrayList<>();
        productIdList.add(productId);
        repository.querySkuDetailsAsync(BillingClient.ProductType.INAPP, productIdList, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {//获取内购商品信息成功
                ProductDetails skuDetails = skuDetailsList.get(0);
                inapp.put(skuDetails.getProductId(), skuDetails);
                skuDetailListener.onSkuDetail(skuDetails);
            } else {//还有可能是订阅商品
                if (repository.isSubscriptionSupported()) {
                    getSkuDetailSub(productId, skuDetailListener);
                } else {//设备不支持订阅
                    Log.w(TAG, "Current device not support Subscription, So not query subscription product!");
                    skuDetailListener.onSkuDetail(null);
                }
            }
        });
    }

    /**
     * Receives the result of getSkuDetail; a null argument means the product was found in neither
     * type or subscriptions are unsupported.
     */
    public interface GetSkuDetailListener {
        void onSkuDetail(ProductDetails skuDetails);
    }


    private void getSkuDetailSub(final String productId, final GetSkuDetailListener skuDetailListener) {
        List<String> productIdList = new ArrayList<>();
        productIdList.add(productId);
        repository.querySkuDetailsAsync(BillingClient.ProductType.SUBS, productIdList, (billingResult, skuDetailsList) -> {
            // On success the details are cached in subs, so later querySkuDetailsByProductId calls
            // find them.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {//获取订阅商品信息成功
                ProductDetails skuDetails = skuDetailsList.get(0);
                subs.put(skuDetails.getProductId(), skuDetails);
                skuDetailListener.onSkuDetail(skuDetails);
            } else {
                Log.e(TAG, billingResult.getDebugMessage());
                skuDetailListener.onSkuDetail(null);
            }
        });
    }


    /**
     * Sends product-query failures to the monitor; used only by the failure branch of
     * getSkuDetails.
     */
    private void handleLocalProduct(String msg) {
        PZMonitor.reportAcquireProduct(msg);
    }

}
