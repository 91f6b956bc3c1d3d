package com.dravorio.sdk.analyze;

import android.content.Context;

import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.utils.Logger;

/**
 * Purchase tracing: each step's detail goes to the log, and a verified order goes to the trackers.
 */
public class Analyze {

    private static final String TAG = "pz_analyze";

    /**
     * @param step    where the purchase stopped: device, login, purchase...
     * @param payload the order id, when there is one
     */
    public static void tracePurchaseDetail(String step, String detail, String payload) {
        Logger.i(TAG, "purchase detail: step=" + step + ", detail=" + detail + ", payload=" + payload);
    }

    public static void tracePayment(Context context, PZOrder order) {
        Logger.i(TAG, "payment: " + order);
    }
}
