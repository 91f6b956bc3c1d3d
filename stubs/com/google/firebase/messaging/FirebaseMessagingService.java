/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, the service that Firebase
 * hands new registration tokens and incoming messages to. Here a test plays Firebase: it creates
 * the app's service and calls onNewToken or onMessageReceived with a RemoteMessage it built.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
