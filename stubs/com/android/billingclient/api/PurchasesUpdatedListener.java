/*
 * Stand-in for Google Play Billing (PurchasesUpdatedListener), which needs the Play Store app and its billing service.
 * See BillingClient for how the stand-in store behaves.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
