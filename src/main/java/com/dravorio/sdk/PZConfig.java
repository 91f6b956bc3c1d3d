package com.dravorio.sdk;

/**
 * The game's settings, handed to PZPlatform.init.
 */
public class PZConfig {

    private final String gameId;
    private final String callbackId;
    private final String channel;
    private final int env;
    private final String paymentUrl;

    /**
     * @param env        0 production, 1 test, 2 dev
     * @param paymentUrl the payment server's base URL; null or empty picks the one of env
     */
    public PZConfig(String gameId, String callbackId, String channel, int env, String paymentUrl) {
        this.gameId = gameId;
        this.callbackId = callbackId;
        this.channel = channel;
        this.env = env;
        this.paymentUrl = paymentUrl;
    }

    public String getGameId() {
        return gameId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getChannel() {
        return channel;
    }

    public int getEnv() {
        return env;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }
}
