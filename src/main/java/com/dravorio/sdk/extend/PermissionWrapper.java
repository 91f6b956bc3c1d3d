/*
 * Requests and checks notification, microphone and camera permissions for an activity.
 * requestPermission keeps the caller's listener in a static field. Notification results come back
 * through PZNotification's callback, while microphone and camera requests go through
 * ActivityCompat with request code 10000 and are answered in onRequestPermissionsResult. That
 * callback reaches this class only because initialize registers an instance with BaseAppLifecycle,
 * and the instance unregisters itself in onDestroy.
 */
package com.dravorio.sdk.extend;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dravorio.sdk.Listener.PermissionGrantedListener;
import com.dravorio.sdk.Listener.PermissionResultListener;
import com.dravorio.sdk.base.ActivityLifecycleAdapter;
import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.notification.PZNotification;

public class PermissionWrapper extends ActivityLifecycleAdapter {

    /**
     * Type codes accepted by both public methods; any other value, such as 1, falls to the default
     * branch.
     */
    public static final int NOTIFICATION = 0;
    public static final int MICROPHONE = 2;
    public static final int CAMERA = 3;


    /**
     * A single listener shared by all requests. A new request replaces it, so an earlier request
     * whose result arrives later is reported to the newer listener.
     */
    private static PermissionResultListener mPermissionResultListener;

    public static void initialize() {
        // No reference is kept here; the registration done in the constructor is what lets the
        // instance receive permission results.
        new PermissionWrapper();
    }

    private PermissionWrapper() {
        BaseAppLifecycle.addActivityLifecycle(this);
    }

    public static void requestPermission(Activity activity, int type, PermissionResultListener listener) {
        PermissionWrapper.mPermissionResultListener = listener;
        // On API levels below 17 the listener is stored, but the method returns without requesting
        // anything or answering.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        switch (type) {
            case NOTIFICATION:
                PZNotification.tryGetNotificationPermission(activity, status -> {
                    // The static field is read when the callback fires, not when the request was
                    // made.
                    if (PermissionWrapper.mPermissionResultListener != null) {
                        PermissionWrapper.mPermissionResultListener.onPermissionResult(status);
                    }
                });
                break;
            case MICROPHONE:
                // Both runtime requests use code 10000, the value onRequestPermissionsResult
                // matches on.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 10000);
                break;
            case CAMERA:
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 10000);
                break;
            default:
                // An unknown type is answered with false at once.
                if (listener != null) {
                    listener.onPermissionResult(false);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10000 && mPermissionResultListener != null) {
            // Only the first grant result is checked; an empty array, as when a request is
            // interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPermissionResultListener.onPermissionResult(true);
            } else {
                mPermissionResultListener.onPermissionResult(false);
            }
        }
    }

    /**
     * Answers synchronously. Notifications are judged by whether they are enabled rather than by a
     * runtime permission. Below API 17, microphone and camera report true, and for unknown types
     * the listener is never called.
     */
    public static void hasPermission(Activity activity, int type, PermissionGrantedListener listener) {
        switch (type) {
            case NOTIFICATION:
                listener.onPermissionGranted(NotificationManagerCompat.from(activity).areNotificationsEnabled());
                break;
            case MICROPHONE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    listener.onPermissionGranted(ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
                } else {
                    listener.onPermissionGranted(true);
                }
                break;
            case CAMERA:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    listener.onPermissionGranted(ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                } else {
                    listener.onPermissionGranted(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        BaseAppLifecycle.removeActivityLifecycle(this);
    }
}
