/*
 * Fetches the signed-in player's Facebook friends in two shapes and hands them to a
 * FriendListener. Both methods first check FBLogin.isConnected, which reads the SDK's current
 * access token. When there is no valid token they answer CODE_NOT_SIGNED_IN without any network
 * call. Otherwise they run an asynchronous Graph request with that token. The listener later hears
 * either the Graph error message with CODE_FACEBOOK_ERROR or a JSONArray of friends, which is
 * empty rather than null when the response carried none.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.dravorio.sdk.Listener.FriendListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the signed-in user's friends from the Graph API. The list holds the friends who also play
 * the game, and needs the user_friends permission (PZFacebookHelper.init with isNeedFriends).
 */
public class FBGetFriends {

    private static final class FBGetFriendsHolder {
        private static final FBGetFriends INSTANCE = new FBGetFriends();
    }

    public static FBGetFriends getInstance() {
        return FBGetFriendsHolder.INSTANCE;
    }

    private FBGetFriends() {}

    public void getFriends(Activity activity, final FriendListener listener) {
        if (!FBLogin.getInstance().isConnected()) {
            listener.onFriendsError(FBLogin.CODE_NOT_SIGNED_IN, "No signed-in Facebook user");
            return;
        }
        GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray friends, GraphResponse response) {
                // The error is checked before the array, so a response with an error never reaches
                // onFriendsSuccess.
                if (response.getError() != null) {
                    listener.onFriendsError(FBLogin.CODE_FACEBOOK_ERROR, response.getError().getErrorMessage());
                } else {
                    listener.onFriendsSuccess(friends == null ? new JSONArray() : friends);
                }
            }
        }).executeAsync();
    }

    /**
     * A cloud-played game reads the friends page of the Graph path with their pictures, for the
     * friend list it draws itself.
     */
    public void getCloudFriends(Activity activity, final FriendListener listener) {
        if (!FBLogin.getInstance().isConnected()) {
            listener.onFriendsError(FBLogin.CODE_NOT_SIGNED_IN, "No signed-in Facebook user");
            return;
        }
        // Unlike getFriends, this reads the raw page object so that a fields parameter can be
        // sent; the friends list sits under the page's data key.
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/friends", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject page = response.getJSONObject();
                if (response.getError() != null || page == null) {
                    // A missing page with no Graph error still counts as a failure, with a fixed
                    // message in place of Graph's.
                    listener.onFriendsError(FBLogin.CODE_FACEBOOK_ERROR, response.getError() == null ? "No friends page" : response.getError().getErrorMessage());
                    return;
                }
                JSONArray friends = page.optJSONArray("data");
                listener.onFriendsSuccess(friends == null ? new JSONArray() : friends);
            }
        });
        Bundle parameters = new Bundle();
        // Adds each friend's picture to id and name; without a fields parameter Graph answers with
        // its default fields only.
        parameters.putString("fields", "id,name,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
