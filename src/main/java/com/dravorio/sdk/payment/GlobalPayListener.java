package com.dravorio.sdk.payment;

import java.util.List;

/**
 * How each store's payment answers the game. Code 0 is success.
 */
public interface GlobalPayListener {

    void onLocalizedProducts(int code, String msg, List<PZProduct> products);

    void onPayFinish(int code, String msg, PZOrder order);

    void onRepairOrder(int code, String msg, PZOrder order);

    /**
     * The store took the payment; verification with the payment server follows.
     */
    void onPurchasedFinish(PZOrder order);
}
