/*
 * Facade over the Facebook SDK, held as a lazily created singleton. Login, user info, sharing,
 * friends and game requests are forwarded to the FBLogin, FBShare, FBGetFriends and FBGameRequest
 * singletons. Event and purchase logging go through an AppEventsLogger and are then mirrored to
 * BiTest. init must run before traceEvent or tracePurchase, since it creates the logger and stores
 * the context; earlier calls fail inside their try blocks and only print the exception.
 * App-to-user notifications are scheduled through the gaming services API, and their outcome is
 * passed to a listener.
 */
package com.dravorio.sdk.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;
import com.funplus.sdk.bi.test.BiTest;
import com.dravorio.sdk.Listener.FacebookNotificationListener;
import com.dravorio.sdk.Listener.FriendListener;
import com.dravorio.sdk.Listener.GameRequestListener;
import com.dravorio.sdk.Listener.ShareLinkListener;
import com.dravorio.sdk.Listener.SharePhotoListener;
import com.dravorio.sdk.facebook.inner.FBGameRequest;
import com.dravorio.sdk.facebook.inner.FBGetFriends;
import com.dravorio.sdk.facebook.inner.FBLogin;
import com.dravorio.sdk.facebook.inner.FBShare;
import com.dravorio.sdk.social.PZSocialAuthListener;
import com.dravorio.sdk.utils.JsonUtil;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

public class PZFacebookHelper {

    /**
     * Holder class: the JVM creates INSTANCE once, when getInstance first touches this class, with
     * no explicit locking.
     */
    private static final class FBClientHolder {
        private static PZFacebookHelper INSTANCE = new PZFacebookHelper();
    }

    private PZFacebookHelper() {}

    public static PZFacebookHelper getInstance() {
        return FBClientHolder.INSTANCE;
    }

    private AppEventsLogger logger;
    private Context context;

    /**
     * Calling init again replaces the context and logger; the friends flag is handed to FBLogin.
     */
    public void init(Context context, boolean isNeedFriends) {
        this.context = context;
        FBLogin.getInstance().initialize(context, isNeedFriends);
        logger = AppEventsLogger.newLogger(context);
    }

    public void login(Activity activity, PZSocialAuthListener listener) {
        FBLogin.getInstance().login(activity, listener);
    }

    public void acquireUserInfo(Activity activity, PZSocialAuthListener listener) {
        FBLogin.getInstance().acquireUserInfo(activity, listener);
    }

    public void shareLink(Activity activity, String linkUrl, String message, ShareLinkListener shareLinkListener) {
        FBShare.getInstance().shareLink(activity, linkUrl, message, shareLinkListener);
    }

    public void sharePhoto(Activity activity, byte[] mediaData, int length, String linkUrl, String message, SharePhotoListener sharePhotoListener) {
        FBShare.getInstance().sharePhoto(activity, mediaData, length, linkUrl, message, sharePhotoListener);
    }

    public void findFriends(Activity activity, FriendListener friendListener) {
        FBGetFriends.getInstance().getFriends(activity, friendListener);
    }

    public void findCloudFriends(Activity activity, FriendListener friendListener) {
        FBGetFriends.getInstance().getCloudFriends(activity, friendListener);
    }

    public void gameInvite(Activity activity, String title, String message, GameRequestListener gameRequestListener) {
        FBGameRequest.getInstance().invite(activity, title, message, gameRequestListener);
    }

    public void gameRequest(Activity activity, String title, String message, String data, List<String> recipients, int actionType, GameRequestListener gameRequestListener) {
        FBGameRequest.getInstance().request(activity, title, message, data, recipients, actionType, gameRequestListener);
    }

    public void setAvatarSize(int avatarWidth, int avatarHeight) {
        FBLogin.getInstance().setAvatarSize(avatarWidth, avatarHeight);
    }

    public boolean isConnected() {
        return FBLogin.getInstance().isConnected();
    }

    /**
     * Logging out consists only of releasing FBLogin's state.
     */
    public void logout() {
        FBLogin.getInstance().release();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only FBLogin receives activity results through this method.
        FBLogin.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void traceEvent(String eventName, Bundle bundle) {
        try {
            // A null bundle selects the name-only overload, and the BiTest report then carries no
            // JSON object.
            if (bundle != null) {
                logger.logEvent(eventName, bundle);
            } else {
                logger.logEvent(eventName);
            }
            tryReportTest(eventName, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void tracePurchase(float amount, String currency, Bundle parameters) {
        try {
            // BigDecimal.valueOf widens the float to double, so 0.99f is logged as
            // 0.9900000095367432. Currency.getInstance throws for a null or unknown code; the
            // catch then prints it, and no BiTest report is sent.
            logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), parameters);
            // A copy is made so that the amount and fb_currency keys are not added to the caller's
            // bundle. Null parameters start an empty one.
            Bundle reportParameters = parameters == null ? new Bundle() : new Bundle(parameters);
            // These two keys go only into the BiTest copy; Facebook received the parameters
            // unchanged in the call above.
            reportParameters.putFloat("amount", amount);
            reportParameters.putString("fb_currency", currency);
            tryReportTest(AppEventsConstants.EVENT_NAME_PURCHASED, reportParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The FileNotFoundException is not caught here; it propagates from the scheduling call to the
     * caller.
     */
    public void displayFBLocalNotification(String title, String body, Uri imageUrl, int scheduleTime, String deeplink, FacebookNotificationListener facebookNotificationListener) throws FileNotFoundException {
        AppToUserNotificationSender.scheduleAppToUserNotification(title, body, imageUrl, scheduleTime, deeplink, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // Runs when the Graph request completes. An error's code and message go to
                // onNotificationSendError; otherwise onNotificationSendSuccess is called. A null
                // listener is skipped in both cases.
                if (response.getError() != null) {
                    if (facebookNotificationListener != null) {
                        facebookNotificationListener.onNotificationSendError(response.getError().getErrorCode(), response.getError().getErrorMessage());
                    }
                } else {
                    if (facebookNotificationListener != null) {
                        facebookNotificationListener.onNotificationSendSuccess();
                    }
                }
            }
        });
    }

    /**
     * Starts from a null JSONObject and adds each bundle entry with JsonUtil.put, so a null or
     * empty bundle is reported as null. BiTest is initialized with the stored context on each
     * call, and any exception is swallowed so reporting cannot affect the Facebook logging.
     */
    private void tryReportTest(String event, Bundle parameters) {
        try {
            BiTest.getInstance().init(context);
            JSONObject jsonObject = null;
            if (null != parameters && !parameters.isEmpty()) {
                for (String key : parameters.keySet()) {
                    jsonObject = JsonUtil.put(jsonObject, key, parameters.get(key));
                }
            }
            BiTest.getInstance().testToolType("ad", "facebook", event, jsonObject);
        } catch (Exception ignored) {
        }
    }

    public String getVersion() {
        // A fixed string returned as is, not read from the Facebook SDK.
        return "1.2.0";
    }

}
