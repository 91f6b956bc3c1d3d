package com.dravorio.sdk.account;

/**
 * The signed-in user, as the game's own sign-in gives it.
 */
public class PZUserInfo {

    private final String userId;

    public PZUserInfo(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
