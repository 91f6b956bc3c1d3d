/*
 * Starts push token delivery for the app. When Google Play services are available, init reuses the
 * token already held in PZFirebaseMessagingService.deviceToken or fetches one from
 * FirebaseMessaging, then passes it to Adjust and AppsFlyer when those plugins are supported and
 * to the stored listener; it also saves the Firebase app instance ID in PZAppData. The
 * three-argument init runs Huawei push setup first and then the same steps.
 * getPushDeviceTokenMessage packages the current shared token as a JSON string.
 */
package com.dravorio.sdk.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravorio.sdk.Listener.PushDeviceTokenListener;
import com.dravorio.sdk.PZType;
import com.dravorio.sdk.adjust.PZAdjustHelper;
import com.dravorio.sdk.appsflyer.PZAppsflyerHelper;
import com.dravorio.sdk.data.PZAppData;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PZFcmPush {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static PZFcmPush instance = null;
    private PushDeviceTokenListener mPushDeviceTokenListener;
    private Context mContext;
    /**
     * Defaults to true; when false, getPushDeviceTokenMessage reports the hms channel instead of
     * aws and gcm.
     */
    public boolean isGcm = true;

    private PZFcmPush() {
    }

    public static PZFcmPush getInstance() {
        if (instance == null) {
            synchronized (PZFcmPush.class) {
                if (instance == null) {
                    instance = new PZFcmPush();
                }
            }
        }
        return instance;
    }

    public void init(Context context, PushDeviceTokenListener deviceTokenListener) {
        mPushDeviceTokenListener = deviceTokenListener;
        // Keeps the application context so the singleton does not hold on to an Activity passed by
        // the caller.
        mContext = context.getApplicationContext();
        // Without Play services only a warning is logged: no token is fetched, the listener is not
        // called and no instance ID is saved, though the listener and context are still stored.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            // A token already set, for example by onNewToken or the Huawei listener, is reused and
            // forwarded at once instead of being fetched again.
            if (TextUtils.isEmpty(PZFirebaseMessagingService.deviceToken)) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener( task -> {
                        // On failure the token stays empty and the listener is not called.
                        if (!task.isSuccessful()) {
                            Logger.w("Fetching FCM registration token failed, result="+task.getException());
                            // If task is failed then log the error
                            return;
                        }

                        // Get new FCM registration token
                        PZFirebaseMessagingService.deviceToken = task.getResult();
                        Logger.i("deviceToken="+PZFirebaseMessagingService.deviceToken);

                        // Update device token to Adjust Server
                        if(Utils.isSupported(PZType.PZPlugin.PZ_ADJUST)){
                            // Each plugin gets the token only if Utils reports it supported, in
                            // the same order as the branch below.
                            PZAdjustHelper.setPushToken(context,PZFirebaseMessagingService.deviceToken);
                        }
                        if(Utils.isSupported(PZType.PZPlugin.PZ_APPSFLYER)){
                            PZAppsflyerHelper.updateServerUninstallToken(PZFirebaseMessagingService.deviceToken);
                        }
                        if(mPushDeviceTokenListener!=null)
                            mPushDeviceTokenListener.onPushDeviceToken(PZFirebaseMessagingService.deviceToken);
                    });
            } else {
                // Same forwarding as the fetch callback, but run synchronously inside init.
                if(Utils.isSupported(PZType.PZPlugin.PZ_ADJUST)){
                    PZAdjustHelper.setPushToken(context,PZFirebaseMessagingService.deviceToken);
                }
                if(Utils.isSupported(PZType.PZPlugin.PZ_APPSFLYER)){
                    PZAppsflyerHelper.updateServerUninstallToken(PZFirebaseMessagingService.deviceToken);
                }
                if(mPushDeviceTokenListener!=null)
                    mPushDeviceTokenListener.onPushDeviceToken(PZFirebaseMessagingService.deviceToken);
            }
            // The app instance ID is requested whether or not a token was already stored.
            FirebaseAnalytics.getInstance(context).getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        PZAppData.setFirInstanceId(task.getResult());
                    } else {
                        Logger.e("Unable to get Installation ID");
                    }
                }
            });
        }else{
            Logger.w("Device Google service not available !");
        }
    }
    /**
     * HWPush.init runs first unless disableHw is true. A Huawei failure is logged, and FCM init
     * runs either way.
     */
    public void init(Context context , PushDeviceTokenListener deviceTokenListener,boolean disableHw) {
        mPushDeviceTokenListener = deviceTokenListener;
        if (!disableHw) {
            try {
                // Catching Throwable rather than Exception also stops errors such as a missing
                // Huawei class from aborting FCM setup.
                HWPush.init(context);
            } catch (Throwable e) {
                Logger.w("Device push fail:" + e.getMessage());
            }
        }
        init(context,deviceTokenListener);
    }

    /**
     * The context and listener that init was given, for FcmUtils to hand a new token on to.
     */
    Context getContext() {
        return mContext;
    }

    PushDeviceTokenListener getPushDeviceTokenListener() {
        return mPushDeviceTokenListener;
    }

    /**
     * Builds the report from isGcm and the current shared token: with isGcm true and token abc it
     * gives channel_type aws, device_type phone, platform_type gcm and device_token abc.
     */
    public String getPushDeviceTokenMessage() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if(isGcm) {
                jsonObject.put("channel_type", "aws");
                jsonObject.put("device_type", "phone");
                jsonObject.put("platform_type", "gcm");
            }else{
                jsonObject.put("channel_type", "hms");
                jsonObject.put("device_type", "phone");
                jsonObject.put("platform_type", "hms");
            }
            jsonObject.put("device_token",PZFirebaseMessagingService.deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // jsonObject is created before any put, so it is never null here even if a put throws.
        return jsonObject.toString();
    }
}
