/*
 * Wraps the AppsFlyer SDK in static calls. onAppCreate keeps the Application and starts the SDK
 * with a listener that logs conversion data. For app-open attribution, the listener also stores
 * the data as JSON in DeepLinkWrapper.mData. Every trace method builds an optional value map and
 * routes it through traceEvent, which logs to AppsFlyer and then mirrors the event to BiTest.
 * Methods that pass mApplication depend on onAppCreate having run first.
 */
package com.dravorio.sdk.appsflyer;

import android.app.Application;
import android.text.TextUtils;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.funplus.sdk.bi.test.BiTest;
import com.google.gson.Gson;
import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.data.PZAppData;
import com.dravorio.sdk.deeplink.DeepLinkWrapper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.utils.JsonUtil;
import com.dravorio.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PZAppsflyerHelper {

    /**
     * Written only by onAppCreate. Every other method hands it to AppsFlyer or BiTest, so until
     * onAppCreate runs they pass null.
     */
    private static Application mApplication;

    public static void onAppCreate(Application app, String devKey) {
        mApplication = app;
        AppsFlyerConversionListener conversionDataListener =
                new AppsFlyerConversionListener() {
                    public void onConversionDataSuccess(
                            Map<String, Object> conversionData) {
                        // Logging is the only effect here; conversion data is not stored anywhere.
                        for (String attrName : conversionData.keySet()) {
                            Logger.d("onConversionDataSuccess attribute: " + attrName + " = " + conversionData.get(attrName));
                        }
                    }

                    public void onConversionDataFail(String errorMessage) {
                        Logger.d("onConversionDataFail error getting conversion data: " + errorMessage);
                    }

                    public void onAppOpenAttribution(Map<String, String> conversionData) {
                        for (String att : conversionData.keySet()) {
                            Logger.d("onAppOpenAttribution attribute: " + att + " = " + conversionData.get(att));
                        }
                        // Use the attribution data as deep link data only if none is set yet
                        try {
                            if (TextUtils.isEmpty(DeepLinkWrapper.mData)) {
                                // Gson turns the string map into a flat JSON object; for example,
                                // a map holding key a with value b becomes {"a":"b"}.
                                DeepLinkWrapper.mData = new Gson().toJson(conversionData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAttributionFailure(String errorMessage) {
                        Logger.d("onAttributionFailure error onAttributionFailure: " + errorMessage);
                    }
                };
        // init registers the dev key and listener on the shared AppsFlyer instance, and start then
        // begins tracking for the stored application.
        AppsFlyerLib.getInstance().init(devKey, conversionDataListener, mApplication);
        AppsFlyerLib.getInstance().start(mApplication);
    }

    /**
     * eventValues may be null, and several callers here pass null. AppsFlyer then gets no values
     * and tryReportTest sends no JSON object.
     */
    public static void traceEvent(String eventName, Map<String, Object> eventValues) {
        AppsFlyerLib.getInstance().logEvent(mApplication, eventName, eventValues);
        tryReportTest(eventName, eventValues);
    }

    public static void traceFirstLaunch() {
        traceEvent("App First Launch",null);
    }

    public static void traceLogin(PZUserInfo userInfo) {
        // The user id is set before the Login event is logged, so that event and later ones carry
        // it.
        AppsFlyerLib.getInstance().setCustomerUserId(userInfo.getUserId());
        traceEvent("Login",null);
    }

    public static void traceCompleteTutorial() {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put(AFInAppEventParameterName.SUCCESS, true);
        traceEvent(AFInAppEventType.TUTORIAL_COMPLETION, eventValues);
    }

    public static void tracePaymentStart(PZProduct product) {
        traceEvent("Payment Start",null);
    }

    public static void tracePurchase(PZOrder order) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put(AFInAppEventParameterName.REVENUE, order.getAmount());
        eventValues.put(AFInAppEventParameterName.CURRENCY, order.getCurrency());
        // Quantity is fixed at 1, so each order is reported as a single item; the receipt id comes
        // from the order's transaction id.
        eventValues.put(AFInAppEventParameterName.QUANTITY, 1);
        eventValues.put(AFInAppEventParameterName.CONTENT_ID, order.getProductId());
        eventValues.put(AFInAppEventParameterName.ORDER_ID, order.getOrderId());
        eventValues.put(AFInAppEventParameterName.RECEIPT_ID, order.getTransactionId());
        traceEvent(AFInAppEventType.PURCHASE, eventValues);
    }

    public static Map<String, Object> getAPFBaseAttrs() {
        // Starts from PZAppData's attributes, or from a new empty map when that returns null. The
        // two keys below are put into that map and replace any existing values under the same
        // names.
        Map<String, Object> attrs = PZAppData.getAPFBaseAttrs();
        if(attrs == null) {
            attrs = new HashMap<>();
        }
        attrs.put("appsflyer_id", getAppsFlyerId());
        attrs.put("sdk_version", AppsFlyerLib.getInstance().getSdkVersion());
        return attrs;
    }

    public static String getAppsFlyerId(){
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mApplication);
    }

    public static void updateServerUninstallToken(String deviceToken){
        AppsFlyerLib.getInstance().updateServerUninstallToken(mApplication, deviceToken);
    }

    /**
     * BiTest is initialized on every call. Values become a JSONObject only when non-empty;
     * otherwise null is sent. Any exception is swallowed, so the test report never disturbs the
     * AppsFlyer event that traceEvent already logged.
     */
    private static void tryReportTest(String event, Map<String, Object> eventValues) {
        try {
            BiTest.getInstance().init(mApplication);
            JSONObject jsonObject = null;
            if (null != eventValues && !eventValues.isEmpty()) {
                jsonObject = new JSONObject(eventValues);
            }
            // The last argument is a JSON string holding the AppsFlyer id under the key
            // AppsFlyerId.
            BiTest.getInstance().testToolType("ad", "appsflyer", event, jsonObject, JsonUtil.put(null, "AppsFlyerId", getAppsFlyerId()).toString());
        } catch (Exception ignored) {
        }
    }
}
