package com.dravorio.sdk;

/**
 * Callbacks through which the SDK answers the game.
 */
public class Listener {

    public interface PermissionGrantedListener {
        void onPermissionGranted(boolean granted);
    }

    public interface PermissionResultListener {
        void onPermissionResult(boolean granted);
    }

    public interface PushDeviceTokenListener {
        void onPushDeviceToken(String token);
    }

    public interface SharePhotoListener {
        void sharePhotoCallback(int code, String msg);
    }

    public interface FacebookNotificationListener {
        void onNotificationSendError(int code, String msg);

        void onNotificationSendSuccess();
    }
}
