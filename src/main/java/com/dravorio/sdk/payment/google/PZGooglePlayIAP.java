/*
 * Singleton entry point the game calls for Google Play in-app purchases. initGooglePlay checks
 * that Google Play services exist, then creates the BillingRepository and starts its connection.
 * enterGame then queries owned purchases and starts the retry timer, and localizedProducts and pay
 * both refuse to run until that repository reports it is initialized. pay finds the ProductDetails
 * from a cached lookup or an async fetch, asks PayHelper for a server order, saves it locally and
 * only then launches billing tagged with the order id. Results reach the game through the
 * GlobalPayListener given at init, which BillingRepository also fetches through
 * getPaymentListener.
 */
package com.dravorio.sdk.payment.google;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.analyze.PZMonitor;
import com.dravorio.sdk.payment.GlobalPayListener;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.google.core.BillingRepository;
import com.dravorio.sdk.payment.google.core.GooglePaySub;
import com.dravorio.sdk.payment.google.core.PayHelper;
import com.dravorio.sdk.payment.google.db.OperateDatabase;
import com.dravorio.sdk.utils.Logger;

import java.util.List;

/**
 * [Google Play Payment]
 */
public class PZGooglePlayIAP extends GooglePaySub {

    private final static String TAG = "pz_google_iap";

    /**
     * Set by initGooglePlay even when Google Play services are missing; each call site in this
     * class checks it for null before use.
     */
    private GlobalPayListener mPaymentListener;

    private boolean isSandbox = false;

    // true while a payment is in progress; reset when it finishes or fails so pay can be called again
    private boolean mDisposed = false;

    private PZGooglePlayIAP() {
    }

    public static PZGooglePlayIAP getInstance() {
        return GooglePayHolder.INSTANCE;
    }

    /**
     * The instance is created on the first getInstance call through this holder class, and JVM
     * class initialization makes that creation thread-safe without locking.
     */
    private static final class GooglePayHolder {
        private static final PZGooglePlayIAP INSTANCE = new PZGooglePlayIAP();
    }

    /**
     * Init Google Play
     *
     * @param act      Activity context
     * @param sandbox  Sandbox or not
     * @param listener Pay Listener
     */
    public void initGooglePlay(Activity act, boolean sandbox, GlobalPayListener listener) {
        Log.d(TAG, "Execute initGooglePlay method.");
        // Stored before the availability check, so the listener is in place even when init returns
        // early and later calls can still report error 52001.
        isSandbox = sandbox;
        mPaymentListener = listener;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(act);
        // No repository is created in this case, which localizedProducts and pay later report as
        // error 52001.
        if (result != ConnectionResult.SUCCESS) {
            Analyze.tracePurchaseDetail("device", "Google Service not available !", null);
            return;
        }

        // A new BillingRepository is built on each call. Its connection is asynchronous, so
        // isInitialized stays false until Play billing setup succeeds.
        repository = new BillingRepository(act);
        repository.startDataSourceConnections();
    }

    /**
     * Sandbox Mode
     */
    public boolean isSandbox() {
        return isSandbox;
    }

    /**
     * Query Purchases
     */
    public void enterGame() {
        // BillingRepository is not initialize
        if (repository == null || !repository.isInitialized()) {
            return;
        }

        // Passing false skips the purchase-history fallback when nothing is owned; any owned
        // purchases found still go through processPurchases.
        repository.queryPurchasesAsync(false);
        // startTimer ignores repeat calls, so entering the game again does not add a second timer.
        repository.startTimer();
    }

    /**
     * Get IAP ProductDetails
     *
     * @param productIds is SkuId list
     */
    public void localizedProducts(final List<String> productIds) {
        Log.d(TAG, "productIds=" + productIds);

        // Both failure branches report 52001: a null repository means init never created one, and
        // an uninitialized one means billing setup has not succeeded.
        if (repository == null) {
            Log.w(TAG, "PZGooglePlayIAP is not initialize, repository is null, you should call it after enter game.");
            if (mPaymentListener != null) {
                mPaymentListener.onLocalizedProducts(52001, "Payment init failed, Repository is null, possible device not support google service.", null);
            }
            return;
        }

        if (!repository.isInitialized()) {
            // The message is the last setup failure's debug text, which is still null if setup
            // simply has not finished yet.
            Log.w(TAG, "PZGooglePlayIAP initialize fail, reason: " + repository.getInitErrorInfo());
            if (mPaymentListener != null) {
                mPaymentListener.onLocalizedProducts(52001, repository.getInitErrorInfo(), null);
            }
            return;
        }

        getSkuDetails(productIds);
    }

    /**
     * Launch Payment
     *
     * @param act     Activity context
     * @param product Product to buy
     */
    public void pay(final Activity act, final PZProduct product) {
        Log.d(TAG, "Execute google pay method. product=" + product.toString());
        // Blocks a second pay while one is being set up. The flag is raised here, and every early
        // exit below clears it before returning.
        if(mDisposed) {
            return;
        }
        mDisposed = true;

        // BillingRepository is not initialize
        if (repository == null || !repository.isInitialized()) {
            Log.d(TAG, "PZGooglePlayIAP is not initialize, Can't perform operation: pay");
            if (mPaymentListener != null) {
                mPaymentListener.onPayFinish(52001, "Payment init failed, Repository is null, possible device not support google service.", null);
            }
            mDisposed = false;
            return;
        }

        // User not login or not enter game.
        if (TextUtils.isEmpty(PZAccount.getInstance().getCurrentUserInfo().getUserId())
                || TextUtils.isEmpty(PZPlatform.getPlayer().getPlayerId())) {
            Logger.i("User not login or not enter game.");
            Analyze.tracePurchaseDetail("login", "Not login or not enter game !", null);
            if (mPaymentListener != null) {
                mPaymentListener.onPayFinish(21001, "User not login or not enter game !", null);
            }
            mDisposed = false;
            return;
        }

        // Cached details start the payment at once; otherwise the details are fetched
        // asynchronously and the payment continues in the callback.
        ProductDetails productDetails = querySkuDetailsByProductId(product.getProductId());
        if (productDetails != null) {
            startPayment(act, formatProductForOrder(product, productDetails), productDetails);
        } else {
            getSkuDetail(product.getProductId(), fetchedDetails -> {
                if (fetchedDetails == null) {
                    Logger.e("Not find product form Google Play !");
                    Analyze.tracePurchaseDetail("purchase", "Not find product form Google Play or device not support subscription, productId=" + product.getProductId(), null);
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(52003, "Not find product form Google Play !", null);
                    }
                    PZMonitor.reportPay(52003, "Not find product form Google Play !", product);
                    mDisposed = false;
                    return;
                }

                startPayment(act, formatProductForOrder(product, fetchedDetails), fetchedDetails);
            });
        }
    }

    /**
     * Creates the server order first and stores it locally, then launches billing with the order
     * id. The purchase result arrives later in BillingRepository.onPurchasesUpdated, not here.
     */
    private void startPayment(final Activity act, PZProduct product, ProductDetails productDetails) {

        PayHelper.createOrderRequest(product, (code, msg, order) -> {
            // Only code 0 with a non-null order counts as success; any other code and message go
            // to the game unchanged.
            if (code == 0 && order != null) {
                // Don't launch billing if the local order could not be saved
                if (OperateDatabase.getInstance().insertOrder(order) <= 0) {
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(10001, "Insert local order failed !", null);
                    }
                    mDisposed = false;
                    return;
                }
                // Start billing
                repository.launchBillingFlow(act, productDetails, order.getOrderId());
            } else {
                // Cleared before the game hears, so it can pay again from onPayFinish.
                mDisposed = false;
                if (mPaymentListener != null) {
                    mPaymentListener.onPayFinish(code, msg, null);
                }
            }
            mDisposed = false;
        });
    }


    /**
     * Release the data
     */
    public void dispose() {
        // Cancels the repository's timer, closes the order database and ends the billing
        // connection; the repository field itself is kept.
        if(repository != null) {
            repository.dispose();
        }
    }

    public GlobalPayListener getPaymentListener() {
        return mPaymentListener;
    }

}
