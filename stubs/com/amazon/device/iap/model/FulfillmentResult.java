/*
 * Stand-in for the Amazon Appstore IAP SDK (FulfillmentResult). See com.amazon.device.iap.PurchasingService.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
