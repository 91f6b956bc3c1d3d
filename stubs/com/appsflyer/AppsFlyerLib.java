/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib (ad attribution). It sends nothing: each event
 * logged is kept in `loggedEvents` with a copy of its values and the customer user id set at that
 * moment; the uninstall-tracking token is kept; the install id is made once per app install and
 * kept in the app's own storage. Attribution reaches the conversion listener given to init when a
 * test delivers it (deliverAppOpenAttribution).
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;
        public final String customerUserId;

        LoggedEvent(String name, Map<String, Object> values, String customerUserId) {
            this.name = name;
            this.values = values;
            this.customerUserId = customerUserId;
        }
    }

    /** Test hook: every event logged, in order. */
    public static final List<LoggedEvent> loggedEvents = Collections.synchronizedList(new ArrayList<>());

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final String SDK_VERSION = "stand-in 1.0";

    private volatile AppsFlyerConversionListener conversionListener;
    private volatile String customerUserId;
    private volatile String uninstallToken;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        if (devKey == null || devKey.isEmpty()) {
            throw new IllegalArgumentException("AppsFlyer needs a dev key");
        }
        conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        getAppsFlyerUID(context);
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        loggedEvents.add(new LoggedEvent(eventName, eventValues == null ? null : new HashMap<>(eventValues), customerUserId));
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer_standin", Context.MODE_PRIVATE);
        synchronized (this) {
            String uid = prefs.getString("uid", null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();
                prefs.edit().putString("uid", uid).commit();
            }
            return uid;
        }
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    /** Test hook: the last uninstall-tracking token given. */
    public String getUninstallToken() {
        return uninstallToken;
    }

    /** Test hook: AppsFlyer attributes an app open and hands its data to the conversion listener. */
    public void deliverAppOpenAttribution(Map<String, String> attributionData) {
        if (conversionListener != null) {
            conversionListener.onAppOpenAttribution(attributionData);
        }
    }
}
