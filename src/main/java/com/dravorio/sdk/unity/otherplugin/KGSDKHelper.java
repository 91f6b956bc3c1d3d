/*
 * Connects this SDK's activity lifecycle and back-key handling to the KGTools library. initKgTool
 * sets the current activity and registers a listener with BaseAppLifecycle that forwards each
 * event to the KGActivityLifecycle singleton. It also registers canBackPressed with
 * BackPressedUtil, so both back-press paths ask KGWindowManager whether the press is consumed. Any
 * Throwable during setup or during that query is swallowed, so a failing library call does not
 * stop the host.
 */
package com.dravorio.sdk.unity.otherplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.kingsgroup.tools.KGActivityLifecycle;
import com.kingsgroup.tools.KGTools;
import com.kingsgroup.tools.KGWindowManager;
import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.base.IActivityLifecycle;
import com.dravorio.sdk.unity.BackPressedUtil;

public class KGSDKHelper {

    public static void initKgTool(Activity activity) {
        try {
            KGTools.setCurrentActivity(activity);
            BaseAppLifecycle.addActivityLifecycle(new IActivityLifecycle() {
                @Override
                public void onCreate(Activity activity) {
                    // No saved state is available through this callback, so null is passed as the
                    // second argument.
                    KGActivityLifecycle.instance().onCreated(activity, null);
                }

                @Override
                public void onStart(Activity activity) {
                    KGActivityLifecycle.instance().onStarted(activity);
                }

                @Override
                public void onResume(Activity activity) {
                    KGActivityLifecycle.instance().onResumed(activity);
                }

                @Override
                public void onPause(Activity activity) {
                    KGActivityLifecycle.instance().onPaused(activity);
                }

                @Override
                public void onStop(Activity activity) {
                    KGActivityLifecycle.instance().onStopped(activity);
                }

                @Override
                public void onRestart(Activity activity) {
                    KGActivityLifecycle.instance().onRestarted(activity);
                }

                @Override
                public void onDestroy(Activity activity) {
                    KGActivityLifecycle.instance().onDestroyed(activity);
                }

                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // This callback has no activity parameter, so it passes the activity captured
                    // from initKgTool.
                    KGActivityLifecycle.instance().onActivityResult(activity, requestCode, resultCode, data);
                }

                @Override
                public void onNewIntent(Intent intent) {

                }

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // Only the back key is answered, using the KGTools consume flag; every other
                    // key returns false.
                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        return KGSDKHelper.canBackPressed();
                    }
                    return false;
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {

                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

                }
            });

            // Also registered with BackPressedUtil, so that path gets the same answer as
            // onKeyDown.
            BackPressedUtil.registerBackPressed(KGSDKHelper::canBackPressed);
        } catch (Throwable ignored) {
        }
    }

    public static boolean canBackPressed() {
        try {
            return KGWindowManager.isConsumeBackPressed();
        } catch (Throwable ignored) {
            // Any failure, including a missing KGTools class, reads as not consumed.
            return false;
        }
    }

}
