/*
 * Stand-in for the Adjust SDK's Adjust (ad attribution). It sends nothing: the push token given
 * for uninstall tracking is kept.
 */
package com.adjust.sdk;

import android.content.Context;

public class Adjust {

    private static volatile String pushToken;

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }

    /** Test hook: the last push token given. */
    public static String getPushToken() {
        return pushToken;
    }
}
