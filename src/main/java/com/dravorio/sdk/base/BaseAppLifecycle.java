/*
 * Fans out the game activity's callbacks to one process-wide static list of IActivityLifecycle
 * listeners shared by all callers. Registration skips null and any object already present. Nothing
 * checks which activity is forwarding, so every listener receives events from any activity that
 * calls these methods.
 */
package com.dravorio.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's activity calls the static dispatch methods from its own callbacks; each registered
 * listener receives them in the order it was added. A listener may remove itself while an event is
 * dispatched.
 */
public class BaseAppLifecycle {

    /**
     * Each add or remove copies the backing array, and each loop walks a snapshot, so a listener
     * added during dispatch first hears the next event and iteration never throws
     * ConcurrentModificationException.
     */
    private static final List<IActivityLifecycle> lifecycles = new CopyOnWriteArrayList<>();

    public static void addActivityLifecycle(IActivityLifecycle lifecycle) {
        // contains compares with equals, so an object equal to a registered one is not added;
        // without this check a listener added twice would get each event twice.
        if (lifecycle != null && !lifecycles.contains(lifecycle)) {
            lifecycles.add(lifecycle);
        }
    }

    public static void removeActivityLifecycle(IActivityLifecycle lifecycle) {
        // Removing null or an object that is not registered does nothing.
        lifecycles.remove(lifecycle);
    }

    public static void onCreate(Activity activity) {
        // A listener that throws ends this loop, so the listeners after it miss the event; this
        // holds for every dispatch method here.
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onCreate(activity);
    }

    public static void onStart(Activity activity) {
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onStart(activity);
    }

    public static void onResume(Activity activity) {
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onResume(activity);
    }

    public static void onPause(Activity activity) {
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onPause(activity);
    }

    public static void onStop(Activity activity) {
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onStop(activity);
    }

    public static void onRestart(Activity activity) {
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onRestart(activity);
    }

    public static void onDestroy(Activity activity) {
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onDestroy(activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onActivityResult(requestCode, resultCode, data);
    }

    public static void onNewIntent(Intent intent) {
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onNewIntent(intent);
    }

    /**
     * @return true when any listener consumes the key press; every listener is still told
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        for (IActivityLifecycle lifecycle : lifecycles) {
            // |= never short-circuits: with listeners returning false, true, false, all three are
            // called and consumed ends as true.
            consumed |= lifecycle.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onConfigurationChanged(newConfig);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IActivityLifecycle lifecycle : lifecycles) lifecycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
