/*
 * Wraps the Play Billing client: it connects, queries product details and owned purchases,
 * launches the purchase flow and finishes each purchase. A purchase is finished by acknowledging
 * it for subscription ids and by consuming it otherwise. Every billing call goes through execute,
 * which runs the call at once when connected and otherwise reconnects first and runs it from the
 * setup callback. Purchases from the flow and from the owned-purchase queries both go through
 * processPurchases, which updates and loads the stored order, verifies it on a worker thread and
 * tells the game. A one-minute timer retries finishing the last unfinished purchase and
 * re-verifies stored valid orders, sharing mPurchase and mProcessOrder with those threads.
 */
package com.dravorio.sdk.payment.google.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.google.PZGooglePlayIAP;
import com.dravorio.sdk.payment.google.db.OperateDatabase;
import com.dravorio.sdk.utils.PZNetUtils;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the client's purchase listener in instantiateAndConnectToPlayBillingService, so
 * every purchase-flow result arrives in onPurchasesUpdated.
 */
public class BillingRepository implements PurchasesUpdatedListener {

    private static final String TAG = "pz_google_iap";

    private BillingClient billingClient;

    // when purchaseState is processing, this is not null
    private Purchase mPurchase;

    /**
     * The order currently being verified on a worker thread in processPurchases; handleValidOrders
     * skips it so the same order is not verified twice at once.
     */
    private PZOrder mProcessOrder;

    private final Context mContext;

    /**
     * Debug text of the last failed setup. A later successful setup does not clear it.
     */
    private String mInitErrorInfo;
    /**
     * Set true only by a successful setup and false on service disconnect; execute reads it to
     * decide whether it must reconnect first.
     */
    private boolean mInitialized = false;
    /**
     * Order id from the latest launchBillingFlow call, attached to the purchase traces below.
     */
    private String payload;

    public BillingRepository(Context context) {
        mContext = context;
    }

    // region: Implement
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Purchases from the flow are processed with isInternalBuy false, so verifyOrder gets
        // false and 1 instead of the restored-purchase values.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            processPurchases(purchases, false);
        }
        // Query Product Is Owned : item already owned, NEED CHECK OWNED
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d(TAG, billingResult.getDebugMessage());
            Analyze.tracePurchaseDetail("purchase", billingResult.getDebugMessage(), payload);
            // Re-queries owned purchases with the history fallback, so the already-owned item can
            // be verified and consumed or acknowledged.
            queryPurchasesAsync(true);
            PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52004, billingResult.getDebugMessage(), null);
        }
        // Service Disconnected
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Analyze.tracePurchaseDetail("purchase", billingResult.getDebugMessage(), payload);
            // Reconnects for later calls, but this purchase attempt is still reported to the game
            // as failed with 52001.
            connectToPlayBillingService();
            PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52001, billingResult.getDebugMessage(), null);
        }
        //User Canceled
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, billingResult.getDebugMessage());
            Analyze.tracePurchaseDetail("purchase", billingResult.getDebugMessage(), payload);
            PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52002, billingResult.getDebugMessage(), null);
        } else {
            // Any other response code goes to the game as 52005 with the code folded into the
            // text, for example "code: 3, message: ..." .
            String msg = "code: " + billingResult.getResponseCode() + ", message: " + billingResult.getDebugMessage();
            Log.i(TAG, msg);
            Analyze.tracePurchaseDetail("purchase", msg, payload);
            PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52005, msg, null);
        }
    }
    // endregion

    // region: Init
    private void connect(final Runnable executeOnSuccess) {
        // Does nothing until instantiateAndConnectToPlayBillingService has built the client.
        if (billingClient == null) {
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "onBillingSetupFinished successfully");
                    // The order database helper is prepared on each successful setup, before the
                    // queued action runs, because those actions read and write orders.
                    OperateDatabase.getInstance().createDbHelper(mContext);
                    mInitialized = true;

                    Log.d(TAG, "onBillingSetupFinished !");
                    // The action queued by execute runs here only on success; if setup fails the
                    // action is dropped and not retried.
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    mInitErrorInfo = billingResult.getDebugMessage();
                    Log.d(TAG, mInitErrorInfo);
                    Analyze.tracePurchaseDetail("device", mInitErrorInfo, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
                // Only the flag is cleared here. Reconnecting waits for the next execute call or a
                // SERVICE_DISCONNECTED result elsewhere.
                mInitialized = false;
            }
        });
    }

    private void execute(
            final Runnable executeWhenInitialized) {
        // When connected the action runs on the caller's thread; when not, it runs later on the
        // setup callback, or never if setup fails.
        if (isInitialized()) {
            if (executeWhenInitialized != null) {
                executeWhenInitialized.run();
            }
        } else {
            connect(executeWhenInitialized);
        }
    }

    public void startDataSourceConnections() {
        Log.d(TAG, "startDataSourceConnections");
        instantiateAndConnectToPlayBillingService();
    }

    private void instantiateAndConnectToPlayBillingService() {
        // Only the first call builds the client, so repeat calls on the same repository do
        // nothing. enablePendingPurchases lets PENDING purchases reach processPurchases.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mContext.getApplicationContext())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            // connect to Google Play service
            execute(null);
        }
    }

    private void connectToPlayBillingService() {
        Log.d(TAG, "connectToPlayBillingService");
        connect(null);
    }
    // endregion

    /**
     * Query Purchases
     */
    public void queryPurchasesAsync(final boolean isInternalBuy) {
        Log.d(TAG, "queryPurchasesAsync called.");
        // execute query when initialized
        execute(() -> {
            // in-app
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (billingResult, list) -> {
                        Log.d(TAG, "queryPurchasesAsync INAPP results: " + list.size());
                        if (!list.isEmpty()) {
                            processPurchases(list, true);
                        // No owned purchases: check the purchase history
                        } else if (isInternalBuy) {
                            // Reached only when the INAPP query returns no owned purchases and the
                            // caller asked for the fallback.
                            queryPurchaseHistoryAsync();
                        }
                    });
            // subscriptions
            if (isSubscriptionSupported()) {
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                        (billingResult, list) -> {
                            Log.d(TAG, "queryPurchasesAsync SUBS results: " + list.size());
                            if (!list.isEmpty()) {
                                processPurchases(list, true);
                            }
                    });
            }
        });
    }

    private void queryPurchaseHistoryAsync() {
        execute(() -> {
            QueryPurchaseHistoryParams queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, (purchaseBillingResult, purchaseHistoryRecordList) -> {
                if (purchaseBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchaseHistoryRecordList != null) {
                    // The owned-purchase query that follows passes false, so this chain cannot
                    // loop back into another history query.
                    queryPurchasesAsync(false);
                } else if (isSubscriptionSupported()) {
                    QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                    billingClient.queryPurchaseHistoryAsync(params, (subsBillingResult, subsPurchaseHistoryRecordList) -> {
                        if (subsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryPurchasesAsync(false);
                        }
                    });
                }
            });
        });
    }

    /**
     * Only the first product id of each purchase decides between subscription and consumable
     * handling.
     */
    private void processPurchases(List<Purchase> purchasesResult, boolean isInternalBuy) {
        // Purchased items are verified and then consumed or acknowledged; pending ones are reported.
        for (final Purchase purchase : purchasesResult) {
            List<String> products = purchase.getProducts();
            if (products.isEmpty()) {
                return;
            }

            String productId = products.get(0);

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Kept so the timer can retry consuming or acknowledging if the attempt below
                // fails; a successful response clears it.
                mPurchase = purchase;
                Log.d(TAG, "Update order count=" + OperateDatabase.getInstance().updateOrder(purchase));

                // Verify order and callback
                PZOrder order = OperateDatabase.getInstance().queryOrder(purchase);
                if (order != null) {
                    // Verification runs on a worker thread, and onPurchasedFinish below is called
                    // right away without waiting for it.
                    ThreadPoolManager.EXECUTOR.execute(() -> {
                        mProcessOrder = order;
                        // Purchases found by queries verify with true and 0 (the same values
                        // handleValidOrders uses), while purchases from the flow verify with false
                        // and 1.
                        if (isInternalBuy) {
                            PZGooglePlayIAP.getInstance().verifyOrder(mContext, order, true, 0);
                        } else {
                            PZGooglePlayIAP.getInstance().verifyOrder(mContext, order, false, 1);
                        }
                        mProcessOrder = null;
                    });

                    PZGooglePlayIAP.getInstance().getPaymentListener().onPurchasedFinish(order);
                }

                // Runs even when no stored order matched. Ids in GooglePaySub.subs are
                // acknowledged; all others are consumed, which lets the same item be bought again.
                if (GooglePaySub.subs.containsKey(productId)) {
                    acknowledgeNonConsumablePurchasesAsync(purchase);
                } else {
                    handleConsumablePurchasesAsync(purchase);
                }
            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Log.d(TAG, "Received a pending purchase of SKU: " + productId);
                Analyze.tracePurchaseDetail("purchase", "Purchase state is pending. " + purchase, null);
                // Pending purchases are neither verified nor finished here; the game gets 52006.
                PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52006, "Not paid, purchase state is pending !", null);
            }
        }
    }

    /**
     * Handle Consumable Purchases
     */
    private void handleConsumablePurchasesAsync(final Purchase purchase) {
        Log.d(TAG, "handleConsumablePurchasesAsync called");
        execute(() -> {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // On failure mPurchase stays set, so the timer tries to consume it again on a later
            // tick.
            billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Google Consume Succeeded, Handler consume
                            Log.w(TAG, "Consume successful ! purchaseToken=" + purchaseToken);
                            // clear purchase
                            mPurchase = null;
                        } else {
                            Log.w(TAG, billingResult.getDebugMessage());
                        }
                    });
        });
    }

    /**
     * Handle Non Consumable Purchases (Subscriptions)
     */
    private void acknowledgeNonConsumablePurchasesAsync(final Purchase purchase) {
        execute(() -> {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
            // On failure mPurchase stays set, so the timer tries to acknowledge it again on a
            // later tick.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Google Acknowledge Succeeded
                            Log.w(TAG, "onAcknowledgePurchaseResponse successful !");
                            // clear purchase
                            mPurchase = null;
                        } else {
                            Log.d(TAG, "acknowledgeNonConsumablePurchasesAsync response is " + billingResult.getDebugMessage());
                        }
                    });
        });
    }

    // region: Helper
    boolean isSubscriptionSupported() {
        // Returns false whenever not connected, so subscription queries are skipped rather than
        // queued for a reconnect.
        if (!isInitialized())
            return false;
        boolean supported = false;
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                supported = true;
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                // Starts a reconnect, but this call still returns false.
                connectToPlayBillingService();
                break;
            default:
                Log.w(TAG, "isSubscriptionSupported() error: " + billingResult.getDebugMessage());
                break;
        }
        return supported;
    }

    public void launchBillingFlow(Activity activity, ProductDetails productDetails, String payload) {
        this.payload = payload;

        String offerToken = null;
        // Only subscription products carry offer details. The first offer's token is used, and
        // in-app products are launched without one.
        if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
            offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        if (!TextUtils.isEmpty(offerToken)) {
            productDetailsParamsBuilder.setOfferToken(offerToken);
        }
        productDetailsParamsList.add(productDetailsParamsBuilder.build());

        BillingFlowParams.Builder billingFlowParamsBuilder =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).setObfuscatedAccountId(payload);

        // Launch the billing flow
        billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
    }

    /**
     * Query In app Product Details Async
     */
    void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                                final ProductDetailsResponseListener listener) {
        Log.d(TAG, "querySkuDetailsAsync for " + itemType);
        // Every id in skuList is requested with the same itemType, and the Play response goes
        // straight to the caller's listener.
        execute(() -> {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : skuList) {
                QueryProductDetailsParams.Product  product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(itemType).build();
                products.add(product);
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
        });
    }

    /**
     * Is Initialized
     *
     * @return If true, get SkuDetails.
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    public String getInitErrorInfo() {
        return mInitErrorInfo;
    }

    /**
     * Release the data
     */
    public void dispose() {
        // Clearing mTimer lets a later startTimer call create a new timer.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        OperateDatabase.getInstance().closeDatabase();

        if(billingClient != null) {
            // billingClient is not cleared, so instantiateAndConnectToPlayBillingService will not
            // rebuild it on this repository.
            billingClient.endConnection();
        }
    }
    // endregion

    // region: Timer
    private Timer mTimer;

    public void startTimer() {
        if (mTimer != null) {
            return;
        }

        // The first run comes after 1 second, then runs repeat every 60 seconds (60 * 1000 ms), on
        // the Timer's own thread.
        mTimer = new Timer();
        // Periodically retry unfinished purchases and verify stored orders
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Conditions met: 1. a purchase is still unfinished 2. network is available
                if (mPurchase != null && PZNetUtils.isNetworkAvailable(mContext)) {
                    List<String> products = mPurchase.getProducts();
                    if (products.isEmpty()) {
                        return;
                    }
                    if (GooglePaySub.subs.containsKey(products.get(0))) {
                        acknowledgeNonConsumablePurchasesAsync(mPurchase);
                    } else {
                        handleConsumablePurchasesAsync(mPurchase);
                    }
                }

                // Runs on every tick whether or not a purchase was pending.
                handleValidOrders();
            }

        }, 1000, 60 * 1000);
    }
    // endregion

    private void handleValidOrders() {
        if(!PZNetUtils.isNetworkAvailable(mContext)) {
            return;
        }
        // The database query and the verification calls run on ThreadPoolManager.SINGLE_EXECUTOR,
        // off the timer thread.
        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            List<PZOrder> orderList = OperateDatabase.getInstance().queryValidOrders();
            if (!orderList.isEmpty()) {
                for (PZOrder order : orderList) {
                    // Skip the order that is currently being verified
                    if (mProcessOrder != null && mProcessOrder.equals(order)) {
                        continue;
                    }
                    PZGooglePlayIAP.getInstance().verifyOrder(mContext, order, true, 0);
                }
            }
        });
    }

}
