/*
 * Turns each failed payment step into one warning line passed to Logger.w, built from the error
 * code, the message and, where given, the URL and the product or order in string form. No state is
 * kept between calls.
 */
package com.dravorio.sdk.analyze;

import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.utils.Logger;

/**
 * Reports the failed payment steps.
 */
public class PZMonitor {

    /**
     * One tag for all four reports, so every payment failure can be filtered together in the log.
     */
    private static final String TAG = "pz_monitor";

    /**
     * The product is joined by string concatenation, so a null product prints as "null" instead of
     * failing.
     */
    public static void reportPay(int code, String msg, PZProduct product) {
        Logger.w(TAG, "pay failed: code=" + code + ", msg=" + msg + ", product=" + product);
    }

    public static void reportVerifyOrder(int code, String msg, String url, PZOrder order) {
        Logger.w(TAG, "verify order failed: code=" + code + ", msg=" + msg + ", url=" + url + ", order=" + order);
    }

    public static void reportCreateOrder(int code, String msg, String url, PZProduct product) {
        Logger.w(TAG, "create order failed: code=" + code + ", msg=" + msg + ", url=" + url + ", product=" + product);
    }

    public static void reportAcquireProduct(String msg) {
        Logger.w(TAG, "acquire products failed: " + msg);
    }
}
