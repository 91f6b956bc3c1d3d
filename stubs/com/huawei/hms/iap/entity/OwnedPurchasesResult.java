/*
 * Stand-in for Huawei Mobile Services IAP (OwnedPurchasesResult): the owned purchases found. See
 * com.huawei.hms.iap.IapClient for how the stand-in store behaves.
 */
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {

    private final List<String> inAppPurchaseDataList;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
    }

    /** @return each purchase's JSON */
    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }
}
