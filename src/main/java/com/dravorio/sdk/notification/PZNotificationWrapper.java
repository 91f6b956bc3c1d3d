package com.dravorio.sdk.notification;

import android.app.Activity;
import android.content.Intent;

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

    /**
     * Keeps the payload that a tapped notification put into the intent that opened the game.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null && intent.hasExtra("notification_data")) {
            data = intent.getStringExtra("notification_data");
        }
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
