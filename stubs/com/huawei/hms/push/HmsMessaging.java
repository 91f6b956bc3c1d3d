/*
 * Stand-in for HMS Push Kit's HmsMessaging (Huawei Mobile Services push). It keeps, per app,
 * whether the push token is to be requested automatically at start (auto-init).
 */
package com.huawei.hms.push;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class HmsMessaging {

    private static final Map<String, HmsMessaging> INSTANCES = new HashMap<>();

    private volatile boolean autoInitEnabled;

    public static synchronized HmsMessaging getInstance(Context context) {
        return INSTANCES.computeIfAbsent(context.getPackageName(), name -> new HmsMessaging());
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
