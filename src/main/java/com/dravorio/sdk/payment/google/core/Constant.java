/*
 * Picks the payment server base address and builds the order, callback and price endpoints from
 * it. A configured address comes first: paymentConfigUrl if set, else the channel config's payment
 * URL. Without either, the channel env selects a built-in host.
 */
package com.dravorio.sdk.payment.google.core;

import android.text.TextUtils;

import com.dravorio.sdk.utils.PZChannelConfig;

public class Constant {

    private final static String paymentBaseUrl = "https://payment.acme-sdk.example";

    private final static String paymentBaseTestUrl = "https://test-payment.acme-sdk.example";

    private final static String paymentBaseDevUrl = "http://dev-payment.acme-sdk.example";

    public static String[] paymentBaseUrlList;

    public static String paymentConfigUrl;
    /**
     * These three endpoints are computed once, when the class is initialized; later changes to the
     * config don't change them.
     */
    public static final String paymentOrderUrl = getPaymentBaseUrl() + "/payment/order";
    public static final String paymentCallbackUrl = getPaymentBaseUrl() + "/payment/callback";
    public static final String paymentPriceUrl = getPaymentBaseUrl() + "/payment/price";

    private static String getPaymentBaseUrl() {
        String url;
        if (!TextUtils.isEmpty(paymentConfigUrl)) {
            url = paymentConfigUrl;
        } else {
            url = PZChannelConfig.getInstance().getPaymentUrl();
        }
        if (!TextUtils.isEmpty(url)) {
            // A list "a,b" sets paymentBaseUrlList to ["a","b"] and returns "a"; a single "a"
            // returns "a" with a one-entry list. The list stays null when no address is
            // configured.
            paymentBaseUrlList = url.split(",");
            return paymentBaseUrlList.length > 1 ? paymentBaseUrlList[0] : url;
        }
        // env: 0 = production, 1 = test, 2 = dev
        switch (PZChannelConfig.getInstance().getEnv()) {
            case 2:
                return paymentBaseDevUrl;
            case 1:
                return paymentBaseTestUrl;
            case 0:
                return paymentBaseUrl;
            default:
                return null;
        }
    }
}
