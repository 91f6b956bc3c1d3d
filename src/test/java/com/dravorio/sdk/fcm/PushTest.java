/*
 * Checks how push tokens and messages travel from the Firebase and Huawei services into the SDK.
 * setUp runs before each test and resets static and singleton state: the stored FCM token, the gcm
 * flag, the Huawei listener and the AppsFlyer helper. Tokens reach the test through the listener
 * passed to init, which appends them to tokens. Messages are read back from the shared
 * notification wrapper. getPushDeviceTokenMessage returns JSON naming the platform of the latest
 * token.
 */
package com.dravorio.sdk.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.dravorio.sdk.appsflyer.PZAppsflyerHelper;
import com.dravorio.sdk.huawei.PZHuaweiHelper;
import com.dravorio.sdk.huawei.push.PZHWPushService;
import com.dravorio.sdk.notification.PZNotificationWrapper;
import com.google.firebase.messaging.RemoteMessage;
import com.huawei.hms.push.HmsMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is a shared singleton, so fields set by one test carry into the next unless setUp
     * resets them.
     */
    private final PZFcmPush push = PZFcmPush.getInstance();
    private final PZNotificationWrapper wrapper = PZNotificationWrapper.getInstance();
    /**
     * Holds each token the listener receives, in arrival order. JUnit builds a new instance per
     * test method, so the list starts empty each time.
     */
    private final List<String> tokens = new ArrayList<>();

    @Before
    public void setUp() {
        // An empty stored token makes init fetch a new one. The first test shows that a non-empty
        // value is handed straight to the listener.
        PZFirebaseMessagingService.deviceToken = "";
        // Starts each test on the gcm path, because a Huawei token switches the device-token
        // message to hms.
        push.isGcm = true;
        PZHuaweiHelper.getInstance().setPZHWPushListener(null);
        // AppsFlyer is started so its uninstall token can be checked once an FCM token arrives.
        PZAppsflyerHelper.onAppCreate(app, "dev-key");
    }

    /**
     * Registers the Google Play services package with the Robolectric package manager. The FCM
     * tests do this before init; the Huawei-only test does not.
     */
    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds a Bundle from alternating keys and values; callers must pass an even count. For
     * example, bundle("from", "s", "title", "Hi") stores from=s and title=Hi.
     */
    private static Bundle bundle(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b;
    }

    @Test
    public void fcmTokenReachesListenerAdjustAndAppsFlyerAndAStoredOneIsReused() throws Exception {
        installPlayServices();
        push.init(app, tokens::add);
        // Runs the main looper's queued tasks so the fetched token reaches the listener before it
        // is counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, tokens.size());
        String token = tokens.get(0);
        assertEquals(token, PZFirebaseMessagingService.deviceToken);
        // The same token is also forwarded to Adjust and to AppsFlyer's uninstall tracking.
        assertEquals(token, Adjust.getPushToken());
        assertEquals(token, AppsFlyerLib.getInstance().getUninstallToken());
        JSONObject message = new JSONObject(push.getPushDeviceTokenMessage());
        assertEquals("gcm", message.getString("platform_type"));
        assertEquals(token, message.getString("device_token"));

        // With a stored token, init gives it to the listener at once, before the looper runs, so
        // tokens.get(1) is already set on the next line.
        PZFirebaseMessagingService.deviceToken = "stored-token";
        push.init(app, tokens::add);
        assertEquals("stored-token", tokens.get(1));
        assertEquals("stored-token", Adjust.getPushToken());
        // Idling afterwards delivers no further token, so the count stays at two.
        ShadowLooper.idleMainLooper();
        assertEquals(2, tokens.size());
    }

    @Test
    public void dataMessagesReachTheNotificationWrapper() throws Exception {
        PZFirebaseMessagingService service = Robolectric.buildService(PZFirebaseMessagingService.class).create().get();
        // A notification_data field is passed to the wrapper unchanged.
        service.onMessageReceived(new RemoteMessage(bundle("from", "sender-1", "notification_data", "{\"gift\":7}")));
        assertEquals("{\"gift\":7}", wrapper.getData());

        // Without notification_data, the data fields are flattened into one JSON object. from is
        // not one of them, so only title and gift remain.
        service.onMessageReceived(new RemoteMessage(bundle("from", "sender-1", "title", "Hi", "gift", "8")));
        JSONObject flat = new JSONObject(wrapper.getData());
        assertEquals(2, flat.length());
        assertEquals("Hi", flat.getString("title"));
        assertEquals("8", flat.getString("gift"));

        // A message carrying af-uinstall-tracking leaves the wrapper's data as it was, so the
        // previous flat JSON is still there.
        service.onMessageReceived(new RemoteMessage(bundle("from", "sender-1", "af-uinstall-tracking", "true")));
        assertEquals(flat.toString(), wrapper.getData());
    }

    @Test
    public void huaweiTokenSwitchesTheMessageToHms() throws Exception {
        // Passing false as the third argument turns on Huawei auto-init; the last test passes
        // true.
        push.init(app, tokens::add, false);
        assertTrue(HmsMessaging.getInstance(app).isAutoInitEnabled());
        PZHWPushService hms = Robolectric.buildService(PZHWPushService.class).create().get();
        // An empty Huawei token is ignored, so nothing reaches the listener.
        hms.onNewToken("");
        assertTrue(tokens.isEmpty());
        hms.onNewToken("hw-token");
        assertEquals(List.of("hw-token"), tokens);
        JSONObject message = new JSONObject(push.getPushDeviceTokenMessage());
        // A Huawei token sets both channel_type and platform_type to hms.
        assertEquals("hms", message.getString("channel_type"));
        assertEquals("hms", message.getString("platform_type"));
        assertEquals("hw-token", message.getString("device_token"));
        hms.onMessageReceived(new com.huawei.hms.push.RemoteMessage(bundle("notification_data", "{\"hw\":1}")));
        assertEquals("{\"hw\":1}", wrapper.getData());

        // A later FCM token goes to the same listener as its second entry and switches the message
        // back to gcm.
        Robolectric.buildService(PZFirebaseMessagingService.class).create().get().onNewToken("fcm-new");
        assertEquals("fcm-new", tokens.get(1));
        assertEquals("gcm", new JSONObject(push.getPushDeviceTokenMessage()).getString("platform_type"));
    }

    @Test
    public void disablingHuaweiPushLeavesFcmRunning() {
        installPlayServices();
        // Huawei push is disabled here, yet FCM still delivers a token and no Huawei listener is
        // registered.
        push.init(app, tokens::add, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, tokens.size());
        assertEquals(tokens.get(0), PZFirebaseMessagingService.deviceToken);
        assertNull(PZHuaweiHelper.getInstance().getPZHWPushListener());
    }
}
