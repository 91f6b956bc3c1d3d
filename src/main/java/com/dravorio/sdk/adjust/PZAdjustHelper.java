package com.dravorio.sdk.adjust;

import android.content.Context;

import com.adjust.sdk.Adjust;

/**
 * Wrapper over the Adjust SDK.
 */
public class PZAdjustHelper {

    /**
     * Hands the push token to Adjust, which uses it for uninstall tracking.
     */
    public static void setPushToken(Context context, String token) {
        Adjust.setPushToken(token, context);
    }
}
