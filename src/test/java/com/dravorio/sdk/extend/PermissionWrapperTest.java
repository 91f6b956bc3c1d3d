/*
 * Drives PermissionWrapper under Robolectric: a request goes out as an activity permission
 * request, and its answer comes back only when the result is passed to
 * BaseAppLifecycle.onRequestPermissionsResult, as the game's activity would forward it. The camera
 * test covers grant, denial, an unknown permission id and hasPermission before and after a grant;
 * the notification test checks that a request with no listener still completes.
 */
package com.dravorio.sdk.extend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.dravorio.sdk.base.BaseAppLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PermissionWrapperTest {

    @Test
    public void cameraRequestAnsweredGrantedThenDenied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionWrapper.initialize();
        AtomicReference<Boolean> answer = new AtomicReference<>();
        PermissionWrapper.requestPermission(activity, PermissionWrapper.CAMERA, answer::set);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The result below is fed back with this same code, 10000, so it reaches the waiting
        // listener.
        assertEquals(10000, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        BaseAppLifecycle.onRequestPermissionsResult(10000, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, answer.get());

        // The second request reuses the first request's permissions array for its result, since
        // both ask for the camera alone.
        PermissionWrapper.requestPermission(activity, PermissionWrapper.CAMERA, answer::set);
        BaseAppLifecycle.onRequestPermissionsResult(10000, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.FALSE, answer.get());

        answer.set(null);
        // 99 is not a known permission id, and the listener is answered false at once, with no
        // request to wait for.
        PermissionWrapper.requestPermission(activity, 99, answer::set);
        assertEquals(Boolean.FALSE, answer.get());
        // The camera permission starts out not granted under Robolectric, so hasPermission answers
        // false until grantPermissions.
        PermissionWrapper.hasPermission(activity, PermissionWrapper.CAMERA, answer::set);
        assertEquals(Boolean.FALSE, answer.get());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionWrapper.hasPermission(activity, PermissionWrapper.CAMERA, answer::set);
        assertEquals(Boolean.TRUE, answer.get());
    }

    @Test
    public void notificationRequestWithoutListenerIsAnsweredQuietly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionWrapper.requestPermission(activity, PermissionWrapper.NOTIFICATION, null);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // The test passes as long as delivering this result with no listener does not throw.
        BaseAppLifecycle.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }
}
