/*
 * Part of the stand-in for the Facebook SDK's share and game request dialogs: a dialog checks its
 * content (an error at once if it is not valid), starts the Facebook app's screen for a result,
 * and when the game's activity forwards that result, completes for the user signed in to Facebook
 * on the device (LoginManager.signInTestUser). A result other than RESULT_OK, no such user, or
 * nothing to send cancels it.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;

abstract class DialogBase<CONTENT, RESULT> {

    private final Activity activity;
    private final int requestCode;
    private FacebookCallback<RESULT> callback;
    private CONTENT pending;

    DialogBase(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /** The problem with the content, or null when it can be sent. */
    abstract String check(CONTENT content);

    /** Sends the content for the user; null when nothing was sent. */
    abstract RESULT send(CONTENT content, String userId);

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        this.callback = callback;
        callbackManager.registerHandler(requestCode, (resultCode, data) -> finish(resultCode));
    }

    public void show(CONTENT content) {
        String problem = check(content);
        if (problem != null) {
            if (callback != null) {
                callback.onError(new FacebookException(problem));
            }
            return;
        }
        pending = content;
        activity.startActivityForResult(new Intent("com.facebook.dialog." + getClass().getSimpleName()), requestCode);
    }

    private void finish(int resultCode) {
        CONTENT content = pending;
        pending = null;
        if (content == null || callback == null) {
            return;
        }
        String user = LoginManager.getTestUser();
        RESULT result = resultCode == Activity.RESULT_OK && user != null ? send(content, user) : null;
        if (result == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(result);
        }
    }
}
