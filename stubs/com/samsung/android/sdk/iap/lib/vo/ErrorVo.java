/*
 * Stand-in for the Samsung Galaxy Store IAP SDK (ErrorVo), which needs the Galaxy Store app.
 * See IapHelper for how the stand-in store behaves.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
