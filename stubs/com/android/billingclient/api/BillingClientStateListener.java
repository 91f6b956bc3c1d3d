/*
 * Stand-in for Google Play Billing (BillingClientStateListener), which needs the Play Store app and its billing service.
 * See BillingClient for how the stand-in store behaves.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
