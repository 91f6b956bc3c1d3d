/*
 * Stand-in for the Samsung Galaxy Store IAP SDK (HelperDefine: the constants that callers read),
 * which needs the Galaxy Store app. See IapHelper for how the stand-in store behaves.
 */
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    public static final String PRODUCT_TYPE_ALL = "all";

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;
}
