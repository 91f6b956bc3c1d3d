/*
 * Drives local notifications end to end through broadcasts and the app lifecycle hooks, and checks
 * the notification permission request. broadcast sends the local-notification action to this
 * package, then idles the main looper so the receiver runs before assertions. The first test
 * starts the platform with a launcher activity and runs the notification service that init starts.
 * It checks that broadcasts become notifications only while the app is paused. It checks that
 * tapping one reopens that activity with its data, which then reaches the notification wrapper
 * through onNewIntent or through init. The second test answers a permission request through the
 * forwarded result hook.
 */
package com.dravorio.sdk.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.dravorio.sdk.PZConfig;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.R;
import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.extend.PermissionWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null custom leaves the extra out of the intent, so the default path is tested. soundName
     * names no sound resource, yet the notification is still posted.
     */
    private void broadcast(String title, Boolean custom, String data) {
        Intent intent = new Intent("com.dravorio.local.notification.action").setPackage(app.getPackageName())
                .putExtra("title", title).putExtra("sub_title", "sub").putExtra("message", "msg")
                .putExtra("soundName", "no_such_sound").putExtra("data", data);
        app.sendBroadcast(custom == null ? intent : intent.putExtra("custom", custom));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads a notification extra as a String, or null when the extra is absent, as with the big
     * text of a broadcast without custom.
     */
    private static String text(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    @Test
    public void broadcastPostsNotificationOnlyInBackground() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the activity as the launcher entry, so the notification's content intent is
        // expected to target it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), launcher);
        // Clears earlier started services so that getNextStartedService returns the one init
        // starts.
        shadowOf(app).clearStartedServices();
        PZConfig config = new PZConfig("game-1", "callback-1", "official", 1, null);
        PZPlatform.getInstance().init(activity, config);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PZNotificationService.class.getName(), started.getComponent().getClassName());
        // Runs the notification service from the exact intent init sent. It is destroyed at the
        // end of the test.
        ServiceController<PZNotificationService> service = Robolectric.buildService(PZNotificationService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

        // Pausing puts the app in the background, where broadcasts are posted as notifications.
        BaseAppLifecycle.onPause(activity);
        broadcast("Hello", true, "{\"k\":1}");
        broadcast("", null, "second");
        List<Notification> posted = new ArrayList<>(shadowOf(manager).getAllNotifications());
        assertEquals(2, posted.size());
        // The test does not rely on posting order; sorting by title puts Hello before the
        // application label.
        posted.sort(Comparator.comparing(n -> text(n, Notification.EXTRA_TITLE)));
        Notification first = posted.get(0), second = posted.get(1);
        assertEquals("Hello", text(first, Notification.EXTRA_TITLE));
        assertEquals("msg", text(first, Notification.EXTRA_TEXT));
        // With custom true, the subtitle becomes the sub text and the message is also used as the
        // big text.
        assertEquals("sub", text(first, Notification.EXTRA_SUB_TEXT));
        assertEquals("msg", text(first, Notification.EXTRA_BIG_TEXT));
        assertEquals(R.drawable.pz_notification_icon, first.getSmallIcon().getResId());
        Intent opened = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(activity.getComponentName(), opened.getComponent());
        assertEquals("{\"k\":1}", opened.getStringExtra("notification_data"));
        // An empty title falls back to the application label, and a broadcast without custom has
        // no big text.
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(), text(second, Notification.EXTRA_TITLE));
        assertNull(text(second, Notification.EXTRA_BIG_TEXT));
        assertEquals("second", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("notification_data"));

        // Back in the foreground, the same broadcast posts nothing, so the count stays at two.
        BaseAppLifecycle.onResume(activity);
        broadcast("Hello", true, "{\"k\":1}");
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        // Passing the tapped intent to onNewIntent sets the wrapper's data from its
        // notification_data. A plain intent without that extra leaves the data unchanged.
        BaseAppLifecycle.onNewIntent(shadowOf(second.contentIntent).getSavedIntent());
        assertEquals("second", PZNotificationWrapper.getInstance().getData());
        BaseAppLifecycle.onNewIntent(new Intent());
        assertEquals("second", PZNotificationWrapper.getInstance().getData());
        // Starting the platform with an activity opened by the first notification also copies that
        // notification's data into the wrapper.
        PZPlatform.getInstance().init(Robolectric.buildActivity(Activity.class, opened).setup().get(), config);
        assertEquals("{\"k\":1}", PZNotificationWrapper.getInstance().getData());
        service.destroy();
    }

    @Test
    public void notificationPermissionIsAskedAndAnsweredFromForwardedResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionWrapper.initialize();
        List<Boolean> answers = new ArrayList<>();
        PermissionWrapper.requestPermission(activity, PermissionWrapper.NOTIFICATION, answers::add);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 10001 and asks for POST_NOTIFICATIONS alone. The callback is not
        // called until a result is forwarded.
        assertEquals(10001, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertEquals(List.of(), answers);
        // Forwarding a granted result for the same code calls the callback once, with true.
        BaseAppLifecycle.onRequestPermissionsResult(10001, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(true), answers);
    }
}
