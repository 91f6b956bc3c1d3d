/*
 * Groups the callback interfaces that the game implements to receive results from SDK features;
 * the outer class holds no state or behaviour and is only a namespace for them. Most failures
 * arrive as an int code plus a message, while cancels and successes have their own methods.
 */
package com.dravorio.sdk;

import org.json.JSONArray;

import java.util.List;

/**
 * Callbacks through which the SDK answers the game.
 */
public class Listener {

    /**
     * Has the same one-boolean shape as PermissionResultListener, but the two are distinct types,
     * so an object written for one cannot be passed where the other is expected.
     */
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

    /**
     * Friends as a JSON array of objects with at least id and name.
     */
    public interface FriendListener {
        void onFriendsSuccess(JSONArray friends);

        void onFriendsError(int code, String msg);
    }

    /**
     * Cancel is its own callback, so a player who dismisses the request is not reported through
     * onRequestError.
     */
    public interface GameRequestListener {
        void onRequestSuccess(String requestId, List<String> recipients);

        void onRequestCancel();

        void onRequestError(int code, String msg);
    }

    public interface ShareLinkListener {
        void onShareSuccess(String postId);

        void onShareCancel();

        void onShareError(int code, String msg);
    }
}
