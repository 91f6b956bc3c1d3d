/*
 * Runs as one Robolectric test, play, that drives the SDK in the order a game would: GameActivity
 * hands its lifecycle to BaseAppLifecycle, the test registers Play services and a one-product
 * catalogue, then calls PZPlatform init, Facebook init, account sign-in, enterGame and the Google
 * Play IAP calls. Every store result arrives on the one GlobalPayListener, and the test pumps the
 * main looper until onPayFinish releases the latch or the wait runs out.
 */
package com.dravorio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.dravorio.sdk.PZConfig;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.PZPlayer;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.payment.GlobalPayListener;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.google.PZGooglePlayIAP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import paymentserver.PaymentServer;

/**
 * The example: the game's part. Its activity forwards its lifecycle to the SDK, starts the SDK
 * against the stand-in payment server, signs a user in, enters a player, lists the products and
 * buys one through Google Play (the stand-in store pays it), printing what each step returns.
 * Run it with: mvn -B test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * The SDK hooks run after super when the activity comes up and before super when it pauses, so
     * they always run while the activity is fully started.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            BaseAppLifecycle.onCreate(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            BaseAppLifecycle.onResume(this);
        }

        @Override
        protected void onPause() {
            BaseAppLifecycle.onPause(this);
            super.onPause();
        }
    }

    @Test
    public void play() throws Exception {
        // Counted down once by onPayFinish; the loop near the end waits on it.
        CountDownLatch paid = new CountDownLatch(1);
        GlobalPayListener listener = new GlobalPayListener() {
            public void onLocalizedProducts(int code, String msg, List<PZProduct> products) {
                System.out.println("products: code=" + code + " " + msg);
                // A null product list is printed as empty instead of throwing.
                for (PZProduct product : products == null ? List.<PZProduct>of() : products) {
                    System.out.println("  " + product);
                }
            }

            public void onPayFinish(int code, String msg, PZOrder order) {
                System.out.println("pay finished: code=" + code + " " + msg + " " + order);
                paid.countDown();
            }

            public void onRepairOrder(int code, String msg, PZOrder order) {
                System.out.println("repaired: code=" + code + " " + order);
            }

            public void onPurchasedFinish(PZOrder order) {
                System.out.println("purchased, verifying: " + order);
            }
        };

        // The device: Play services installed, and the store's catalogue.
        PackageInfo playServices = new PackageInfo();
        // Registers the Play services package in the app's package manager, so checks for it on
        // this device find it installed.
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        shadowOf(Robolectric.buildActivity(Activity.class).get().getPackageManager()).installPackage(playServices);
        // 1990000 is the price in micros, as Play Billing gives prices, so gem_100 costs 1.99 USD.
        BillingClient.setCatalogue(ProductDetails.inApp("gem_100", "100 gems", "A pile of gems", 1990000, "USD"));

        // setup() takes the activity through create, start and resume, so BaseAppLifecycle has
        // seen onCreate and onResume before the SDK is initialised.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        String paymentUrl = PaymentServer.shared().getBaseUrl();
        // The config carries the base url taken from PaymentServer, so the SDK's payment requests
        // go to that server.
        PZPlatform.getInstance().init(activity, new PZConfig("example-game", "example-callback", "official", 1, paymentUrl));
        System.out.println("SDK started against the payment server at " + paymentUrl);
        PZFacebookHelper.getInstance().init(activity, false);
        // The signed-in user and the entered player are set before any store call.
        PZAccount.getInstance().setCurrentUserInfo(new PZUserInfo("example-user"));
        PZPlatform.enterGame(new PZPlayer("hero-42", "s1"));

        PZGooglePlayIAP iap = PZGooglePlayIAP.getInstance();
        // The listener given here receives the results of every IAP call below.
        iap.initGooglePlay(activity, false, listener);
        iap.enterGame();
        // The details for gem_100 come back through onLocalizedProducts.
        iap.localizedProducts(List.of("gem_100"));

        // Makes the billing library answer the next purchase flow as PURCHASED, so pay completes
        // with no user on screen.
        BillingClient.approveNextPurchase(Purchase.PurchaseState.PURCHASED);
        PZProduct gems = new PZProduct();
        gems.setProductId("gem_100");
        iap.pay(activity, gems);
        // Waits at most 500 rounds of 20 ms, about ten seconds, idling the main looper between
        // waits so work posted to the UI thread runs; the loop stops as soon as onPayFinish
        // releases the latch, and a time-out just falls through to dispose.
        for (int i = 0; i < 500 && !paid.await(20, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        iap.dispose();
    }
}
