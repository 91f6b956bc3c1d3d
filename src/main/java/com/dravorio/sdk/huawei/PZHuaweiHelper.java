package com.dravorio.sdk.huawei;

import com.dravorio.sdk.huawei.push.PZHWPushService;

/**
 * Holds what the Huawei services hand on to: the listener that PZHWPushService calls with push
 * tokens and messages.
 */
public class PZHuaweiHelper {

    private static final PZHuaweiHelper INSTANCE = new PZHuaweiHelper();

    private volatile PZHWPushService.PZHWPushListener pushListener;

    private PZHuaweiHelper() {}

    public static PZHuaweiHelper getInstance() {
        return INSTANCE;
    }

    public void setPZHWPushListener(PZHWPushService.PZHWPushListener listener) {
        pushListener = listener;
    }

    public PZHWPushService.PZHWPushListener getPZHWPushListener() {
        return pushListener;
    }
}
