/*
 * Receives Firebase messages and token refreshes: each message's data map becomes one JSON string
 * for PZNotificationWrapper, and each new token is stored and sent on through FcmUtils.
 */
package com.dravorio.sdk.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravorio.sdk.notification.PZNotificationWrapper;
import com.dravorio.sdk.utils.Logger;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PZFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Shared token store read and written by PZFcmPush and HWPush as well; it starts empty, which
     * makes PZFcmPush.init fetch a token.
     */
    public static String deviceToken = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger.i("Message from=" + remoteMessage.getFrom());

        String notificationData = null;
        Map<String,String> data = remoteMessage.getData();
        // Uninstall-tracking pings carry no notification
        if(data.containsKey("af-uinstall-tracking")){
            return ;
        }
        // Same conversion as the Huawei listener: a notification_data value wins, else all pairs
        // are serialized into one object.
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
        if(!TextUtils.isEmpty(notificationData)){
            PZNotificationWrapper.getInstance().setData(notificationData);
        }
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.i("onNewToken deviceToken="+token);
        // Stored first, so code reading deviceToken during or after the send sees the new token.
        deviceToken = token;
        FcmUtils.pushDeviceTokenToServer(token);
    }
}
