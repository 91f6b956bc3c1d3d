/*
 * Stand-in for the Facebook SDK's cloud-gaming AppToUserNotificationSender. It checks the input
 * (a title and a body, a schedule time of 1 s up to 10 days, an image file that exists if one is
 * given), keeps a valid notification in `scheduled`, and answers on the main looper through
 * GraphRequest.Callback: a response with the notification's id, or one holding an error (code 100
 * and what is wrong).
 */
package com.facebook.gamingservices.cloudgaming;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppToUserNotificationSender {

    private static final int MAX_SECONDS = 10 * 24 * 3600;

    /** Test hook: every notification scheduled, in order. */
    public static final List<JSONObject> scheduled = Collections.synchronizedList(new ArrayList<>());

    public static void scheduleAppToUserNotification(String title, String body, Uri media, int timeInterval, String payload,
                                                     GraphRequest.Callback callback) throws FileNotFoundException {
        if (media != null) {
            try {
                new FileInputStream(media.getPath()).close();
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException ignored) {
            }
        }
        String problem = null;
        if (TextUtils.isEmpty(title)) {
            problem = "The notification needs a title";
        } else if (TextUtils.isEmpty(body)) {
            problem = "The notification needs a body";
        } else if (timeInterval < 1 || timeInterval > MAX_SECONDS) {
            problem = "The schedule time must be 1 to " + MAX_SECONDS + " seconds, not " + timeInterval;
        }
        GraphResponse response;
        if (problem != null) {
            response = new GraphResponse(null, null, new FacebookRequestError(100, problem));
        } else {
            JSONObject notification = new JSONObject();
            try {
                notification.put("id", String.valueOf(scheduled.size() + 1)).put("title", title).put("body", body)
                        .put("time_interval", timeInterval).put("media", media == null ? null : media.toString()).put("payload", payload);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            scheduled.add(notification);
            response = new GraphResponse(notification, null, null);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
