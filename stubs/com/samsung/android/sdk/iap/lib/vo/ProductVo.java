/*
 * Stand-in for the Samsung Galaxy Store IAP SDK (ProductVo), which needs the Galaxy Store app.
 * See IapHelper for how the stand-in store behaves.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo extends BaseVo {

    public ProductVo(String jsonString) {
        super(jsonString);
    }
}
