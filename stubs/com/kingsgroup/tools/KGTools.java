/*
 * Stand-in for the KingsGroup tools' entry point (com.kingsgroup.tools.KGTools): it keeps the
 * activity that the partner tool draws its windows over.
 */
package com.kingsgroup.tools;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class KGTools {

    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
