/*
 * Checks that SDK events reach AppsFlyer and Facebook, reading the events their classes record in
 * loggedEvents. The first test pays a Google Play order through PaymentFixture and finds the
 * AppsFlyer purchase and Facebook purchased events by that order's id; the others check the login
 * event's user and how app-open attribution fills DeepLinkWrapper. setUp starts the AppsFlyer
 * helper before each test.
 */
package com.dravorio.sdk.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.appsflyer.PZAppsflyerHelper;
import com.dravorio.sdk.deeplink.DeepLinkWrapper;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PaymentFixture;
import com.dravorio.sdk.payment.google.PZGooglePlayIAP;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Before
    public void setUp() {
        // Runs before each test, so AppsFlyer is started with a key before any event is traced.
        PZAppsflyerHelper.onAppCreate(RuntimeEnvironment.getApplication(), "dev-key");
    }

    @Test
    public void verifiedGooglePlayOrderReachesAppsFlyerAndFacebook() throws Exception {
        PaymentFixture game = new PaymentFixture();
        // Play services must look installed for the Google Play path to run.
        game.installPackage("com.google.android.gms");
        PZFacebookHelper.getInstance().init(RuntimeEnvironment.getApplication(), false);
        // 2490000 micros is 2.49 EUR, the revenue both trackers are expected to report.
        BillingClient.setCatalogue(ProductDetails.inApp("track_gem", "Gems", "Tracked gems", 2490000, "EUR"));
        PZGooglePlayIAP iap = PZGooglePlayIAP.getInstance();
        iap.initGooglePlay(game.activity, false, game);
        BillingClient.approveNextPurchase(Purchase.PurchaseState.PURCHASED);
        iap.pay(game.activity, PaymentFixture.product("track_gem"));
        // next("pay") returns the next pay answer that the fixture, acting as listener, recorded;
        // the assertion shows that answer's message when the code is not 0.
        PaymentFixture.Answer paid = game.next("pay");
        assertEquals(paid.msg, 0, paid.code);
        PZOrder order = paid.order;

        // The event lists keep events from earlier tests, so the event is found by this order's id
        // rather than by position, and an event without values is skipped.
        AppsFlyerLib.LoggedEvent af = AppsFlyerLib.loggedEvents.stream()
                .filter(e -> order.getOrderId().equals(e.values == null ? null : e.values.get(AFInAppEventParameterName.ORDER_ID)))
                .findFirst().orElseThrow();
        assertEquals(AFInAppEventType.PURCHASE, af.name);
        // Revenue is the store price in micros divided by a million, 2490000 / 1000000 = 2.49,
        // compared within 0.001 to allow for float rounding.
        assertEquals(2.49f, (Float) af.values.get(AFInAppEventParameterName.REVENUE), 0.001f);
        assertEquals("EUR", af.values.get(AFInAppEventParameterName.CURRENCY));
        // The receipt id carries the store's transaction id, while the order id parameter carries
        // the SDK's order id.
        assertEquals(order.getTransactionId(), af.values.get(AFInAppEventParameterName.RECEIPT_ID));

        // The same lookup for Facebook, by the order id in the event's parameter bundle.
        AppEventsLogger.LoggedEvent fb = AppEventsLogger.loggedEvents.stream()
                .filter(e -> e.parameters != null && order.getOrderId().equals(e.parameters.getString(AppEventsConstants.EVENT_PARAM_ORDER_ID)))
                .findFirst().orElseThrow();
        assertEquals(AppEventsConstants.EVENT_NAME_PURCHASED, fb.name);
        assertEquals(2.49, fb.valueToSum, 0.001);
        assertEquals("EUR", fb.currency);
        // The product id goes out as the content id.
        assertEquals("track_gem", fb.parameters.getString(AppEventsConstants.EVENT_PARAM_CONTENT_ID));
    }

    @Test
    public void traceLoginSetsTheUserBeforeItsEvent() {
        PZAppsflyerHelper.traceLogin(new PZUserInfo("user-track"));
        List<AppsFlyerLib.LoggedEvent> events = AppsFlyerLib.loggedEvents;
        // Takes the newest event, so traceLogin has to log Login last.
        AppsFlyerLib.LoggedEvent login = events.get(events.size() - 1);
        assertEquals("Login", login.name);
        // The customer user id stored with the event shows the user was set before the event was
        // logged.
        assertEquals("user-track", login.customerUserId);
    }

    @Test
    public void attributionFillsTheDeepLinkOnlyWhenEmpty() {
        // Emptied first, so the first attribution finds no deep link stored.
        DeepLinkWrapper.mData = "";
        AppsFlyerLib.getInstance().deliverAppOpenAttribution(Map.of("af_dp", "game://shop"));
        assertTrue(DeepLinkWrapper.mData, DeepLinkWrapper.mData.contains("game://shop"));
        // A second attribution leaves the stored link as it is once it holds one.
        AppsFlyerLib.getInstance().deliverAppOpenAttribution(Map.of("af_dp", "game://later"));
        assertTrue(DeepLinkWrapper.mData.contains("game://shop"));
    }
}
