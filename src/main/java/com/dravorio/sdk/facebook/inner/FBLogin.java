/*
 * Signs the player in to Facebook and turns the result into a small user JSON for a
 * PZSocialAuthListener. initialize must run first: it picks the read permissions and creates the
 * CallbackManager that FBShare and FBGameRequest also register their dialogs on. login answers
 * CODE_NOT_INIT when initialize has not run. login stores the listener in authListener and starts
 * the Facebook login. The registered callback later takes that listener back once and, on success,
 * requests id, name and picture with the new token. acquireUserInfo skips the login while the
 * current token is still valid.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dravorio.sdk.social.PZSocialAuthListener;
import com.dravorio.sdk.utils.JsonUtil;
import com.dravorio.sdk.utils.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Facebook sign-in. Its CallbackManager also takes the results of the share and game request
 * dialogs, since the game's activity forwards every activity result here. Codes: 42001 init was
 * not called, 42002 cancelled, 42003 params not valid, 42004 Facebook answered an error, 42005 no
 * signed-in user.
 */
public class FBLogin {

    static final int CODE_NOT_INIT = 42001;
    static final int CODE_CANCEL = 42002;
    static final int CODE_PARAMS = 42003;
    static final int CODE_FACEBOOK_ERROR = 42004;
    static final int CODE_NOT_SIGNED_IN = 42005;

    private static final class FBLoginHolder {
        private static final FBLogin INSTANCE = new FBLogin();
    }

    public static FBLogin getInstance() {
        return FBLoginHolder.INSTANCE;
    }

    private FBLogin() {}

    /**
     * Null until initialize; FBLogin, FBShare and FBGameRequest each test it to tell whether
     * initialize has run.
     */
    private CallbackManager callbackManager;
    private List<String> permissions;
    /**
     * Zero until setAvatarSize; both sides must be positive for the user info request to ask for a
     * sized picture.
     */
    private int avatarWidth;
    private int avatarHeight;
    // The listener of the sign-in in progress.
    private PZSocialAuthListener authListener;

    public void initialize(Context context, boolean isNeedFriends) {
        // user_friends is requested only when the game asks for friends, and the friends reads in
        // FBGetFriends depend on it.
        permissions = isNeedFriends ? Arrays.asList("public_profile", "user_friends") : Collections.singletonList("public_profile");
        callbackManager = CallbackManager.Factory.create();
        // Each of the three outcomes first takes the pending listener, so a result that arrives
        // with no sign-in pending, or after release, is dropped.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                PZSocialAuthListener listener = takeListener();
                if (listener != null) {
                    // Success is not reported here: the listener hears onAuthSuccess or
                    // onAuthError only after the follow-up Graph me request.
                    requestUserInfo(result.getAccessToken(), listener);
                }
            }

            @Override
            public void onCancel() {
                PZSocialAuthListener listener = takeListener();
                if (listener != null) {
                    listener.onAuthCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                PZSocialAuthListener listener = takeListener();
                if (listener != null) {
                    listener.onAuthError(CODE_FACEBOOK_ERROR, error.getMessage());
                }
            }
        });
        Logger.d("FBLogin", "initialize " + context.getPackageName() + " permissions=" + permissions);
    }

    public void login(Activity activity, PZSocialAuthListener listener) {
        if (callbackManager == null) {
            listener.onAuthError(CODE_NOT_INIT, "PZFacebookHelper.init was not called");
            return;
        }
        // A second login before the first one answers replaces the stored listener, so only the
        // latest caller hears the outcome.
        authListener = listener;
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    /**
     * Answers from the current token when it is valid, else signs in first.
     */
    public void acquireUserInfo(Activity activity, PZSocialAuthListener listener) {
        if (isConnected()) {
            // The listener is not stored on this path, so a login callback arriving in the
            // meantime cannot consume it.
            requestUserInfo(AccessToken.getCurrentAccessToken(), listener);
        } else {
            login(activity, listener);
        }
    }

    public void setAvatarSize(int avatarWidth, int avatarHeight) {
        this.avatarWidth = avatarWidth;
        this.avatarHeight = avatarHeight;
    }

    public boolean isConnected() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A token that exists but has expired counts as signed out, which sends acquireUserInfo
        // back through login.
        return token != null && !token.isExpired();
    }

    public void release() {
        // Clearing the listener first means a sign-in still in flight reports to nobody after the
        // logout.
        authListener = null;
        LoginManager.getInstance().logOut();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            // Request codes are not filtered here; the CallbackManager routes each result to the
            // login, share or game request callback registered on it.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Reads and clears in one synchronized step, so each sign-in outcome reaches its listener at
     * most once.
     */
    private synchronized PZSocialAuthListener takeListener() {
        PZSocialAuthListener listener = authListener;
        authListener = null;
        return listener;
    }

    private void requestUserInfo(final AccessToken token, final PZSocialAuthListener listener) {
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (response.getError() != null || object == null) {
                    listener.onAuthError(CODE_FACEBOOK_ERROR, response.getError() == null ? "No user info" : response.getError().getErrorMessage());
                    return;
                }
                JSONObject picture = object.optJSONObject("picture");
                JSONObject pictureData = picture == null ? null : picture.optJSONObject("data");
                // optString turns a missing id or name into an empty string rather than failing
                // the sign-in.
                JSONObject user = JsonUtil.put(null, "id", object.optString("id"));
                JsonUtil.put(user, "name", object.optString("name"));
                JsonUtil.put(user, "token", token.getToken());
                // The Graph answer keeps the URL at picture.data.url; when the picture is absent
                // the URL is an empty string.
                JsonUtil.put(user, "picture", pictureData == null ? "" : pictureData.optString("url"));
                listener.onAuthSuccess(user);
            }
        });
        Bundle parameters = new Bundle();
        // For example, setAvatarSize(100, 100) gives fields
        // id,name,picture.width(100).height(100); a zero or negative side falls back to the plain
        // picture field.
        String picture = avatarWidth > 0 && avatarHeight > 0 ? "picture.width(" + avatarWidth + ").height(" + avatarHeight + ")" : "picture";
        parameters.putString("fields", "id,name," + picture);
        request.setParameters(parameters);
        request.executeAsync();
    }
}
