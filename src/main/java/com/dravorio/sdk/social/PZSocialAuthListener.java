package com.dravorio.sdk.social;

import org.json.JSONObject;

/**
 * Answers a social sign-in. The user comes as a JSON object with id, name, token and picture (the
 * avatar's url).
 */
public interface PZSocialAuthListener {
    void onAuthSuccess(JSONObject userInfo);

    void onAuthCancel();

    void onAuthError(int code, String msg);
}
