/*
 * Stand-in for the Amazon Appstore IAP SDK (RequestId). See com.amazon.device.iap.PurchasingService.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

/**
 * Names one request; its answer carries the same id.
 */
public final class RequestId {

    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
