/*
 * Stand-in for Huawei Mobile Services IAP (ConsumeOwnedPurchaseResult): the answer that a purchase was consumed. See
 * com.huawei.hms.iap.IapClient for how the stand-in store behaves.
 */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
