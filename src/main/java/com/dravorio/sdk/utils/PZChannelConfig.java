package com.dravorio.sdk.utils;

import com.dravorio.sdk.PZConfig;

/**
 * The distribution channel, environment and payment server that the game's settings name.
 */
public class PZChannelConfig {

    private static final PZChannelConfig INSTANCE = new PZChannelConfig();

    private String channel;
    private int env;
    private String paymentUrl;

    public static PZChannelConfig getInstance() {
        return INSTANCE;
    }

    public void init(PZConfig config) {
        channel = config.getChannel();
        env = config.getEnv();
        paymentUrl = config.getPaymentUrl();
    }

    public String getChannel() {
        return channel;
    }

    /**
     * @return 0 production, 1 test, 2 dev
     */
    public int getEnv() {
        return env;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }
}
