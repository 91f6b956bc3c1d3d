/*
 * Stand-in for Huawei Mobile Services IAP (IsEnvReadyResult): the answer that the IAP environment is ready. See
 * com.huawei.hms.iap.IapClient for how the stand-in store behaves.
 */
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
