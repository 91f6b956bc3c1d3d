/*
 * Stand-in for Huawei Mobile Services IAP's failure (com.huawei.hms.iap.IapApiException): an
 * HMS call that failed, with its status code (see OrderStatusCode).
 */
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {

    private final int statusCode;

    public IapApiException(Status status) {
        super(status.getStatusMessage());
        statusCode = status.getStatusCode();
    }

    public int getStatusCode() {
        return statusCode;
    }
}
