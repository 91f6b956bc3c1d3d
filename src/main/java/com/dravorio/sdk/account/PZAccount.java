package com.dravorio.sdk.account;

/**
 * Holds the user that the game hands in after its sign-in. Until then the current user has no id.
 */
public class PZAccount {

    private static final PZAccount INSTANCE = new PZAccount();

    private volatile PZUserInfo currentUserInfo = new PZUserInfo(null);

    public static PZAccount getInstance() {
        return INSTANCE;
    }

    public PZUserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    /**
     * @param userInfo the signed-in user, or null when the user signs out
     */
    public void setCurrentUserInfo(PZUserInfo userInfo) {
        currentUserInfo = userInfo == null ? new PZUserInfo(null) : userInfo;
    }
}
