/*
 * Stand-in for the Samsung Galaxy Store IAP SDK (OnPaymentListener), which needs the Galaxy Store app.
 * See IapHelper for how the stand-in store behaves.
 */
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
    void onPayment(ErrorVo error, PurchaseVo purchase);
}
