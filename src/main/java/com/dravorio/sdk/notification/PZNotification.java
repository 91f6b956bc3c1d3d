package com.dravorio.sdk.notification;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dravorio.sdk.Listener.PermissionResultListener;
import com.dravorio.sdk.R;
import com.dravorio.sdk.base.ActivityLifecycleAdapter;
import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.utils.Logger;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds and posts the SDK's local notifications, and asks for the permission to post them.
 */
public class PZNotification {

    private static final String CHANNEL_ID = "pz_notification";
    /** Its own code, so PermissionWrapper (code 10000) doesn't answer the same request a second time. */
    private static final int PERMISSION_REQUEST_CODE = 10001;

    /** Seeded from the clock, so ids stay distinct across restarts as well as within one. */
    private static final AtomicInteger NEXT_ID = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /** The caller waiting for the answer to the pending notification permission request. */
    private static volatile PermissionResultListener pendingPermission;

    private static final ActivityLifecycleAdapter PERMISSION_RESULT = new ActivityLifecycleAdapter() {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            int index = Arrays.asList(permissions).indexOf(Manifest.permission.POST_NOTIFICATIONS);
            PermissionResultListener listener = pendingPermission;
            if (requestCode != PERMISSION_REQUEST_CODE || index < 0 || listener == null) {
                return;
            }
            pendingPermission = null;
            listener.onPermissionResult(index < grantResults.length && grantResults[index] == PackageManager.PERMISSION_GRANTED);
        }
    };

    /**
     * A builder on the SDK's channel with the app's icon, or the SDK's placeholder when the app has none.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context) {
        int icon = context.getApplicationInfo().icon;
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : R.drawable.pz_notification_icon)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
    }

    /**
     * Creates the channel for the given sound (a channel's sound is fixed once created), named after
     * the app. A sound that the app's res/raw doesn't hold, or none, gets the channel with the
     * default sound.
     *
     * @return the channel's id
     */
    public static String createChannelId(Context context, NotificationManager notificationManager, String soundName) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        CharSequence name = packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), 0));
        Uri sound = rawSound(context, soundName);
        String channelId = sound == null ? CHANNEL_ID : CHANNEL_ID + "_" + soundName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            if (sound != null) {
                channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Posts a notification under an id of its own. The title, message and subtitle show as its title,
     * text and subtext; custom true shows the message in full when expanded (null counts as false);
     * soundName names a sound in the app's res/raw, the default sound plays without one.
     */
    public static void createNotification(Context context, PendingIntent pendingIntent, String title, String subTitle, String message, String soundName, Boolean custom) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = CHANNEL_ID;
        try {
            channelId = createChannelId(context, notificationManager, soundName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("PZNotification createChannelId failed: " + e.getMessage());
        }
        Uri sound = rawSound(context, soundName);
        NotificationCompat.Builder builder = getNotificationBuilder(context)
                .setChannelId(channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(subTitle)
                .setContentIntent(pendingIntent)
                .setSound(sound != null ? sound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (Boolean.TRUE.equals(custom)) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message).setSummaryText(subTitle));
        }
        notificationManager.notify(NEXT_ID.incrementAndGet(), builder.build());
    }

    /**
     * Answers whether the app may post notifications. From API 33 it asks for POST_NOTIFICATIONS and
     * answers when the game's activity forwards the result to BaseAppLifecycle; before, it answers at
     * once whether notifications are enabled.
     */
    public static void tryGetNotificationPermission(Activity activity, PermissionResultListener callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            callback.onPermissionResult(NotificationManagerCompat.from(activity).areNotificationsEnabled());
            return;
        }
        pendingPermission = callback;
        BaseAppLifecycle.addActivityLifecycle(PERMISSION_RESULT);
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
    }

    private static Uri rawSound(Context context, String soundName) {
        if (TextUtils.isEmpty(soundName)) {
            return null;
        }
        int id = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        return id == 0 ? null : Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id);
    }
}
