/*
 * Runs as a started, sticky service that listens for a local notification broadcast and turns each
 * one into a visible notification, unless the app is in the foreground. onCreate registers the
 * receiver and onDestroy unregisters it, so the receiver lives exactly as long as the service.
 * Each broadcast's extras supply the title, subtitle, message, sound name and custom flag. Tapping
 * the notification relaunches the app's launcher activity with the broadcast's data string.
 * onStartCommand posts a foreground notification briefly and then returns START_STICKY.
 */
package com.dravorio.sdk.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dravorio.sdk.utils.Logger;

public class PZNotificationService extends Service {

    /**
     * Process id of this app, reused as the id of the foreground notification posted in
     * onStartCommand.
     */
    private final int PID = android.os.Process.myPid();

    /** Content intents' request codes, one per notification; seeded from the clock across restarts. */
    private int requestCode = (int) (System.currentTimeMillis() / 1000);

    /**
     * Broadcasts that arrive while the app is in the foreground are dropped, and a broadcast
     * without extras posts nothing.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("PZNotificationService receiver onReceive !");
            if (PZNotificationWrapper.getInstance().isAppInForeground()) {
                Logger.i("isAppInForeground: " + PZNotificationWrapper.getInstance().isAppInForeground() + ", don't show notification");
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The data extra is attached only when both a launch intent and a data string
                // exist; otherwise the notification opens the launch intent without it.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName);
                String data = (String) extras.get("data");
                if (launchIntent != null && data != null) {
                    launchIntent.putExtra("notification_data", data);
                }
                // Each broadcast takes its own request code, so each notification keeps its own
                // data. FLAG_IMMUTABLE is guarded because the constant exists only from API 23.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, launchIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                String title = (String) extras.get("title");
                if (TextUtils.isEmpty(title)) {
                    // fall back to the application label
                    final int label = context.getApplicationInfo().labelRes;
                    // A labelRes of 0 means the label has no string resource, so it is read
                    // through the PackageManager; a positive id is resolved as a string resource
                    // instead.
                    if (label == 0) {
                        PackageManager packageManager = context.getPackageManager();
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        title = packageManager.getApplicationLabel(applicationInfo).toString();
                    } else if (label > 0) {
                        title = context.getString(label);
                    }
                }
                // The custom extra is cast to Boolean, so it arrives as null when the broadcast
                // leaves it out.
                PZNotification.createNotification(context, pendingIntent, title, (String) extras.get("sub_title"),
                        (String) extras.get("message"), (String) extras.get("soundName"), (Boolean) extras.get("custom"));
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravorio.local.notification.action");
        // Registered as not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder notificationBuilder = PZNotification.getNotificationBuilder(this);
        // Notification channels exist only from API 26, so the channel is created there before
        // startForeground shows the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                PZNotification.createChannelId(this, notificationManager, null);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // startForeground posts the builder's notification and stopForeground(true) removes it
        // again, so the service keeps running as a started service without a lasting foreground
        // notification.
        startForeground(PID, notificationBuilder.build());
        stopForeground(true);
        stopForeground(false);
        // START_STICKY asks the system to recreate the service after it is killed, and recreation
        // runs onCreate, which registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This matches the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(receiver);
    }
}
