/*
 * Implements every IActivityLifecycle method with a no-op, so a subclass registered with
 * BaseAppLifecycle reacts only to the events it overrides. The one non-void method, onKeyDown,
 * defaults to not consuming the key.
 */
package com.dravorio.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * Empty callbacks, so a listener overrides only what it needs.
 */
public class ActivityLifecycleAdapter implements IActivityLifecycle {

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    /**
     * BaseAppLifecycle passes every activity result to every listener, so an override should check
     * requestCode against its own requests.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the press unconsumed, so a subclass that does not override this
        // never makes BaseAppLifecycle.onKeyDown return true.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
