/*
 * Stand-in for the KingsGroup tools' lifecycle receiver (com.kingsgroup.tools.KGActivityLifecycle):
 * it keeps the last lifecycle state it was told for the current activity (KGTools), and the last
 * activity result; events for any other activity are not the tool's and are left out.
 */
package com.kingsgroup.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KGActivityLifecycle {

    private static final KGActivityLifecycle INSTANCE = new KGActivityLifecycle();

    private String state;
    private int[] lastResult;

    public static KGActivityLifecycle instance() {
        return INSTANCE;
    }

    /** The last state told for the current activity ("created" ... "destroyed"), or null. */
    public synchronized String getState() {
        return state;
    }

    /** {requestCode, resultCode} of the last result told for the current activity, or null. */
    public synchronized int[] getLastResult() {
        return lastResult;
    }

    private synchronized void tell(Activity activity, String newState) {
        if (activity != null && activity == KGTools.getCurrentActivity()) {
            state = newState;
        }
    }

    public void onCreated(Activity activity, Bundle savedInstanceState) {
        tell(activity, "created");
    }

    public void onStarted(Activity activity) {
        tell(activity, "started");
    }

    public void onResumed(Activity activity) {
        tell(activity, "resumed");
    }

    public void onPaused(Activity activity) {
        tell(activity, "paused");
    }

    public void onStopped(Activity activity) {
        tell(activity, "stopped");
    }

    public void onRestarted(Activity activity) {
        tell(activity, "restarted");
    }

    public void onDestroyed(Activity activity) {
        tell(activity, "destroyed");
    }

    public synchronized void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity != null && activity == KGTools.getCurrentActivity()) {
            lastResult = new int[]{requestCode, resultCode};
        }
    }
}
