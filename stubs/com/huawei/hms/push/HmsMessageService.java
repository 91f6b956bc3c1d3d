/*
 * Stand-in for HMS Push Kit's HmsMessageService, the service that HMS hands new push tokens and
 * incoming messages to. Here a test plays HMS: it creates the app's service and calls onNewToken
 * or onMessageReceived with a RemoteMessage it built.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
