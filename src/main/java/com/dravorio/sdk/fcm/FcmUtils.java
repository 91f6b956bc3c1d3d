package com.dravorio.sdk.fcm;

import android.content.Context;

import com.dravorio.sdk.Listener.PushDeviceTokenListener;
import com.dravorio.sdk.PZType;
import com.dravorio.sdk.adjust.PZAdjustHelper;
import com.dravorio.sdk.appsflyer.PZAppsflyerHelper;
import com.dravorio.sdk.utils.Utils;

/**
 * Hands a new push token on to the places PZFcmPush.init hands a fetched one: Adjust and AppsFlyer
 * where supported, and the game's PushDeviceTokenListener.
 */
public class FcmUtils {

    /**
     * A new FCM token.
     */
    public static void pushDeviceTokenToServer(String token) {
        pushDeviceTokenToServer(token, true);
    }

    /**
     * @param isGcm true for an FCM token, false for a Huawei one; getPushDeviceTokenMessage then
     *              reports the matching channel
     */
    public static void pushDeviceTokenToServer(String token, boolean isGcm) {
        PZFcmPush push = PZFcmPush.getInstance();
        push.isGcm = isGcm;
        Context context = push.getContext();
        // Adjust needs the context that PZFcmPush.init was given; without init it is skipped.
        if (context != null && Utils.isSupported(PZType.PZPlugin.PZ_ADJUST)) {
            PZAdjustHelper.setPushToken(context, token);
        }
        if (Utils.isSupported(PZType.PZPlugin.PZ_APPSFLYER)) {
            PZAppsflyerHelper.updateServerUninstallToken(token);
        }
        PushDeviceTokenListener listener = push.getPushDeviceTokenListener();
        if (listener != null) {
            listener.onPushDeviceToken(token);
        }
    }
}
