/*
 * Stand-in for the Facebook SDK's GraphRequest and the Graph API behind it. For a valid access
 * token it answers "me" (the profile that LoginManager.signInTestUser gave) and "me/friends" (the
 * list that a test gave with putFriends; it needs the user_friends permission), each object with
 * the fields asked for ("id,name" when none; "picture.width(W).height(H)" gives the picture's url
 * with that size). Anything else answers an error. Callbacks run on the main looper.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from the in-memory maps that the test hooks fill, with no network request: executeAsync
 * builds the response on the calling thread at once and posts only the callback, whereas the
 * Facebook SDK runs the request as a background task.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static final Pattern PICTURE = Pattern.compile("picture(?:\\.width\\((\\d+)\\))?(?:\\.height\\((\\d+)\\))?");
    private static final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    private static final Map<String, JSONArray> friends = new ConcurrentHashMap<>();

    /** Test hook: the friends of a user, objects with id, name and optionally picture (a url). */
    public static void putFriends(String userId, JSONArray list) {
        friends.put(userId, list);
    }

    public static JSONArray getTestFriends(String userId) {
        JSONArray list = friends.get(userId);
        return list == null ? new JSONArray() : list;
    }

    /** Test hook (LoginManager.signInTestUser calls it): the profile that "me" answers for a user. */
    public static void putProfile(String userId, String name, String pictureUrl) {
        try {
            profiles.put(userId, new JSONObject().put("id", userId).put("name", name).put("picture", pictureUrl));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", response ->
                callback.onCompleted(response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data"), response));
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }

    private GraphResponse answer() {
        if (accessToken == null || accessToken.isExpired()) {
            return error(190, "The access token is missing or expired");
        }
        JSONObject profile = profiles.get(accessToken.getUserId());
        if (profile == null) {
            return error(100, "Unknown user " + accessToken.getUserId());
        }
        String fields = parameters.getString("fields", "id,name");
        try {
            if ("me".equals(graphPath)) {
                return new GraphResponse(select(profile, fields), null, null);
            }
            if ("me/friends".equals(graphPath)) {
                if (!accessToken.getPermissions().contains("user_friends")) {
                    return error(200, "The user_friends permission was not granted");
                }
                JSONArray list = getTestFriends(accessToken.getUserId());
                JSONArray data = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    data.put(select(list.getJSONObject(i), fields));
                }
                return new GraphResponse(new JSONObject().put("data", data), null, null);
            }
        } catch (JSONException e) {
            return error(100, e.getMessage());
        }
        // Any other path gets an error with code 100, including paths that the real Graph API
        // serves.
        return error(100, "Unknown path " + graphPath);
    }

    private static JSONObject select(JSONObject source, String fields) throws JSONException {
        JSONObject object = new JSONObject();
        for (String field : fields.split(",")) {
            Matcher picture = PICTURE.matcher(field.trim());
            if (picture.matches()) {
                Uri.Builder url = Uri.parse(source.optString("picture")).buildUpon();
                JSONObject data = new JSONObject();
                if (picture.group(1) != null) {
                    url.appendQueryParameter("width", picture.group(1));
                    data.put("width", Integer.parseInt(picture.group(1)));
                }
                if (picture.group(2) != null) {
                    url.appendQueryParameter("height", picture.group(2));
                    data.put("height", Integer.parseInt(picture.group(2)));
                }
                // The picture's data holds only the url and the width and height that were asked
                // for, echoed back without the is_silhouette field Graph gives; for example,
                // "picture.width(50)" yields {"data":{"width":50,"url":"…?width=50"}}.
                object.put("picture", new JSONObject().put("data", data.put("url", url.build().toString())));
            } else if (source.has(field.trim())) {
                object.put(field.trim(), source.get(field.trim()));
            }
        }
        return object;
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, null, new FacebookRequestError(code, message));
    }
}
