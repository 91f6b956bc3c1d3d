/*
 * Hooks Huawei push into the same flow as Firebase: init enables HMS auto-initialization, then
 * registers a listener with PZHuaweiHelper that stores each non-empty token in the shared
 * PZFirebaseMessagingService.deviceToken and sends it through FcmUtils, and turns each incoming
 * data map into one JSON string for PZNotificationWrapper.
 */
package com.dravorio.sdk.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.push.HmsMessaging;
import com.dravorio.sdk.huawei.PZHuaweiHelper;
import com.dravorio.sdk.huawei.push.PZHWPushService;
import com.dravorio.sdk.notification.PZNotificationWrapper;
import com.dravorio.sdk.utils.Logger;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * huawei push
 */

public class HWPush {

    public static void init(final Context context){
        setAutoInitEnabled(context,true);
        PZHuaweiHelper.getInstance().setPZHWPushListener(new PZHWPushService.PZHWPushListener() {
            @Override
            public void onNewToken(String token) {
                Logger.i("HWPush deviceToken=" + token);
                // An empty token is ignored and leaves the stored token unchanged.
                if(TextUtils.isEmpty(token))return;
                PZFirebaseMessagingService.deviceToken = token;
                FcmUtils.pushDeviceTokenToServer(PZFirebaseMessagingService.deviceToken,false);

            }

            @Override
            public void onMessageReceived(Map<String, String> data) {
                String notificationData = null;
                // A notification_data entry is forwarded as-is and every other key is dropped;
                // otherwise all pairs become one object, so a map of title=Hi gives
                // {"title":"Hi"}.
                if(data.containsKey("notification_data")){
                    notificationData = data.get("notification_data");
                }else{
                    try {
                        JSONObject json = new JSONObject();
                        Iterator<String> it = data.keySet().iterator();
                        while(it.hasNext()){
                            String key = it.next();
                            json.put(key, data.get(key));
                        }
                        notificationData = json.toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
                // An empty map still yields {} and is forwarded; only a failed conversion or an
                // empty notification_data value skips setData.
                if(!TextUtils.isEmpty(notificationData)){
                    PZNotificationWrapper.getInstance().setData(notificationData);
                }
            }
        });
    }
    private static void setAutoInitEnabled(Context context,boolean flag) {
        if(flag) {
            HmsMessaging.getInstance(context).setAutoInitEnabled(true);
        }else{
            HmsMessaging.getInstance(context).setAutoInitEnabled(false);
        }
    }

}
