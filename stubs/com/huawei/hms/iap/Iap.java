/*
 * Stand-in for Huawei Mobile Services IAP's entry point (com.huawei.hms.iap.Iap). See IapClient
 * for how the stand-in store behaves.
 */
package com.huawei.hms.iap;

import android.content.Context;

public class Iap {

    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }
}
