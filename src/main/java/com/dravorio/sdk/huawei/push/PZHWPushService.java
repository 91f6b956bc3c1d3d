package com.dravorio.sdk.huawei.push;

import com.dravorio.sdk.huawei.PZHuaweiHelper;
import com.dravorio.sdk.utils.Logger;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

/**
 * The HMS message service declared in the manifest: it hands new push tokens and the data of
 * incoming messages to the listener set on PZHuaweiHelper (HWPush.init sets it).
 */
public class PZHWPushService extends HmsMessageService {

    public interface PZHWPushListener {
        void onNewToken(String token);

        void onMessageReceived(Map<String, String> data);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PZHWPushListener listener = PZHuaweiHelper.getInstance().getPZHWPushListener();
        if (listener != null) {
            listener.onNewToken(token);
        } else {
            Logger.w("HMS token arrived before HWPush.init");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        PZHWPushListener listener = PZHuaweiHelper.getInstance().getPZHWPushListener();
        if (listener != null) {
            listener.onMessageReceived(message.getDataOfMap());
        } else {
            Logger.w("HMS message arrived before HWPush.init");
        }
    }
}
