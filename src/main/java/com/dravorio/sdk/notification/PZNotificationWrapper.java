package com.dravorio.sdk.notification;

import android.app.Activity;

import com.dravorio.sdk.base.ActivityLifecycleAdapter;
import com.dravorio.sdk.base.BaseAppLifecycle;

/**
 * Keeps the payload of the push or local notification that opened the game, for the game to read,
 * and follows whether the game is in the foreground through the lifecycle its activity forwards.
 */
public class PZNotificationWrapper extends ActivityLifecycleAdapter {

    private static final PZNotificationWrapper INSTANCE = new PZNotificationWrapper();

    private volatile boolean appInForeground;
    private volatile String data;

    private PZNotificationWrapper() {
        BaseAppLifecycle.addActivityLifecycle(this);
    }

    public static PZNotificationWrapper getInstance() {
        return INSTANCE;
    }

    public boolean isAppInForeground() {
        return appInForeground;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * @return the last payload given, or null
     */
    public String getData() {
        return data;
    }

    @Override
    public void onResume(Activity activity) {
        appInForeground = true;
    }

    @Override
    public void onPause(Activity activity) {
        appInForeground = false;
    }
}
