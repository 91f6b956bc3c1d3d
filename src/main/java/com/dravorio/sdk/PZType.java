package com.dravorio.sdk;

public class PZType {

    /**
     * Optional plugins; each is supported when its SDK is in the build (see Utils.isSupported).
     */
    public enum PZPlugin {
        PZ_ADJUST,
        PZ_APPSFLYER,
        PZ_FACEBOOK,
        PZ_TWITTER
    }
}
