/*
 * Stand-in for the Facebook SDK's LoginManager and the sign-in screen of the Facebook app. A
 * sign-in starts that screen for a result; when the game's activity forwards the result, it
 * succeeds (a new current AccessToken with the asked permissions) only if it is RESULT_OK and a
 * test signed a user in to Facebook on the device with signInTestUser; otherwise it is cancelled.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginManager {

    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();
    private static volatile String testUser;

    /** Test hook: the user signed in to Facebook on the device, who accepts a sign-in. */
    public static void signInTestUser(String userId, String name, String pictureUrl) {
        GraphRequest.putProfile(userId, name, pictureUrl);
        testUser = userId;
    }

    /** Test hook: no one is signed in to Facebook on the device. */
    public static void signOutTestUser() {
        testUser = null;
    }

    public static String getTestUser() {
        return testUser;
    }

    private FacebookCallback<LoginResult> callback;
    private List<String> pendingPermissions;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerHandler(REQUEST_CODE, (resultCode, data) -> finish(resultCode));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pendingPermissions = new ArrayList<>(permissions);
        activity.startActivityForResult(new Intent("com.facebook.login.SIGN_IN").putExtra("permissions", String.join(",", permissions)), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void finish(int resultCode) {
        List<String> permissions = pendingPermissions;
        pendingPermissions = null;
        String user = testUser;
        if (permissions == null || callback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || user == null) {
            callback.onCancel();
            return;
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), user, permissions,
                new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}
