package com.dravorio.sdk.analyze;

import android.content.Context;
import android.os.Bundle;

import com.dravorio.sdk.PZType;
import com.dravorio.sdk.appsflyer.PZAppsflyerHelper;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.Utils;
import com.facebook.appevents.AppEventsConstants;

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

    /**
     * The verified order's revenue goes to AppsFlyer and to Facebook app events, each where its
     * SDK is in the build.
     */
    public static void tracePayment(Context context, PZOrder order) {
        Logger.i(TAG, "payment: " + order);
        if (Utils.isSupported(PZType.PZPlugin.PZ_APPSFLYER)) {
            PZAppsflyerHelper.tracePurchase(order);
        }
        if (Utils.isSupported(PZType.PZPlugin.PZ_FACEBOOK)) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, order.getProductId());
            parameters.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, order.getOrderId());
            PZFacebookHelper.getInstance().tracePurchase(order.getAmount(), order.getCurrency(), parameters);
        }
    }
}
