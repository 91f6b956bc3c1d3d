/*
 * Exercises PZFacebookHelper against Facebook classes that record what they get: LoginManager
 * signs a set user in or out, GraphRequest holds a friend list, and ShareDialog, GameRequestDialog
 * and AppToUserNotificationSender keep what was sent. Each call that opens a Facebook screen is
 * finished by answer(), which takes the started activity's request code and passes it with a
 * result code to fb.onActivityResult, as a game's activity does. The Recorder turns every callback
 * into one list entry, so each assertion reads the newest entry.
 */
package com.dravorio.sdk.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dravorio.sdk.Listener;
import com.dravorio.sdk.social.PZSocialAuthListener;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;
import com.facebook.login.LoginManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PZFacebookHelperTest {

    /**
     * The helper is a shared singleton, so setUp logs out and initialises it again to keep tests
     * apart.
     */
    private final PZFacebookHelper fb = PZFacebookHelper.getInstance();
    private final Recorder r = new Recorder();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fb.logout();
        // With true, findFriends works after sign-in; the friends test initialises with false and
        // then gets 42004.
        fb.init(RuntimeEnvironment.getApplication(), true);
        // Sign-in through LoginManager returns user 1001, Ann, with this picture url.
        LoginManager.signInTestUser("1001", "Ann", "https://graph.test/1001/picture");
        // Two friends, 2002 Bo with a picture and 2003 Cy without one.
        GraphRequest.putFriends("1001", new JSONArray("[{\"id\":\"2002\",\"name\":\"Bo\",\"picture\":\"https://graph.test/2002/picture\"},{\"id\":\"2003\",\"name\":\"Cy\"}]"));
    }

    @Test
    public void signInGivesTheUserInfoAndIsCancelledWithoutAFacebookUser() throws Exception {
        // Width 120 and height 80 are appended to the picture url as query parameters, as the
        // assertion below shows.
        fb.setAvatarSize(120, 80);
        fb.login(activity, r);
        // Still disconnected, since login only starts the Facebook screen until its result is
        // forwarded.
        assertFalse(fb.isConnected());
        answer(Activity.RESULT_OK);
        JSONObject user = (JSONObject) r.last();
        assertEquals("1001", user.getString("id"));
        assertEquals("Ann", user.getString("name"));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), user.getString("token"));
        assertEquals("https://graph.test/1001/picture?width=120&height=80", user.getString("picture"));
        assertTrue(fb.isConnected());

        // While signed in, acquireUserInfo answers without starting a screen and gives the same
        // user info as sign-in did.
        fb.acquireUserInfo(activity, r);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(user.toString(), r.last().toString());

        fb.logout();
        assertFalse(fb.isConnected());
        // After logout it starts a sign-in instead, and a cancelled screen reaches onAuthCancel.
        fb.acquireUserInfo(activity, r);
        answer(Activity.RESULT_CANCELED);
        assertEquals("cancel", r.last());
        // With no Facebook user signed in, even a RESULT_OK result is reported as cancel and the
        // helper stays disconnected.
        LoginManager.signOutTestUser();
        fb.login(activity, r);
        answer(Activity.RESULT_OK);
        assertEquals("cancel", r.last());
        assertFalse(fb.isConnected());
    }

    @Test
    public void photoShareReportsSuccessCancelAndBadInput() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 3 PNG gives real image bytes to share.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // The link becomes the shared content's url and the text the photo's caption.
        fb.sharePhoto(activity, bytes, bytes.length, "https://game.test/score", "my score", r);
        answer(Activity.RESULT_OK);
        assertEquals(0, r.last());
        SharePhotoContent shared = (SharePhotoContent) last(ShareDialog.shared);
        assertEquals("my score", shared.getPhotos().get(0).getCaption());
        assertEquals("https://game.test/score", shared.getContentUrl().toString());

        // A cancelled share answers 42002.
        fb.sharePhoto(activity, bytes, bytes.length, null, "again", r);
        answer(Activity.RESULT_CANCELED);
        assertEquals(42002, r.last());
        // A length of 0 is refused with 42003 without starting a screen.
        fb.sharePhoto(activity, bytes, 0, null, "empty", r);
        assertEquals(42003, r.last());
        // An ftp link is refused with 42004; the null check after it confirms neither refused call
        // started an activity.
        fb.sharePhoto(activity, bytes, bytes.length, "ftp://game.test/score", "bad link", r);
        assertEquals(42004, r.last());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void friendsNeedASignInWithTheFriendsPermission() throws Exception {
        // Before any sign-in findFriends fails with 42005.
        fb.findFriends(activity, r);
        assertEquals("error:42005", r.last());
        signIn();
        fb.findFriends(activity, r);
        ShadowLooper.idleMainLooper();
        // Friends come back with id and name only; findCloudFriends below gives the picture,
        // nested under picture.data.url.
        assertEquals("[{\"id\":\"2002\",\"name\":\"Bo\"},{\"id\":\"2003\",\"name\":\"Cy\"}]", r.last().toString());
        fb.findCloudFriends(activity, r);
        ShadowLooper.idleMainLooper();
        JSONArray cloud = (JSONArray) r.last();
        assertEquals("https://graph.test/2002/picture", cloud.getJSONObject(0).getJSONObject("picture").getJSONObject("data").getString("url"));

        fb.logout();
        // Initialised with false and signed in again, findFriends now fails with 42004.
        fb.init(RuntimeEnvironment.getApplication(), false);
        signIn();
        fb.findFriends(activity, r);
        ShadowLooper.idleMainLooper();
        assertEquals("error:42004", r.last());
    }

    @Test
    public void gameRequestReportsItsIdAndRecipients() {
        // With action 1 the content goes out as ASKFOR, and the data string life:1 is passed
        // through unchanged.
        fb.gameRequest(activity, "Help", "Send me a life", "life:1", List.of("2002"), 1, r);
        answer(Activity.RESULT_OK);
        String sent = (String) r.last();
        // The answer is a numeric request id followed by the recipients list.
        assertTrue(sent, sent.matches("request:\\d+:\\[2002]"));
        GameRequestContent content = last(GameRequestDialog.sent);
        assertEquals("life:1", content.getData());
        assertEquals(GameRequestContent.ActionType.ASKFOR, content.getActionType());

        // An invite goes to both recorded friends, 2002 and 2003, and carries no action type.
        fb.gameInvite(activity, "Join", "Play with me", r);
        answer(Activity.RESULT_OK);
        assertTrue(((String) r.last()).endsWith(":[2002, 2003]"));
        assertNull(last(GameRequestDialog.sent).getActionType());
        // An empty message with null data and recipients fails with 42004.
        fb.gameRequest(activity, "Help", "", null, null, 0, r);
        assertEquals("error:42004", r.last());
    }

    @Test
    public void notificationReportsSuccessOrTheErrorOfItsInput() throws Exception {
        // A delay of 3600 with a body and a link is scheduled, and the Recorder gets sent once the
        // looper runs.
        fb.displayFBLocalNotification("Energy full", "Come back", null, 3600, "game://energy", r);
        ShadowLooper.idleMainLooper();
        assertEquals("sent", r.last());
        assertEquals("Energy full", last(AppToUserNotificationSender.scheduled).getString("title"));
        int count = AppToUserNotificationSender.scheduled.size();
        // An empty body is refused with error code 100 and a message naming the body.
        fb.displayFBLocalNotification("Energy full", "", null, 3600, null, r);
        ShadowLooper.idleMainLooper();
        assertEquals("error:100:The notification needs a body", r.last());
        // A delay of 0 is refused with code 100 as well.
        fb.displayFBLocalNotification("Energy full", "Come back", null, 0, null, r);
        ShadowLooper.idleMainLooper();
        assertTrue(((String) r.last()).startsWith("error:100:The schedule time"));
        // Neither refused notification was scheduled.
        assertEquals(count, AppToUserNotificationSender.scheduled.size());
    }

    /** Forwards the result of the Facebook screen the last call started, as the game's activity does. */
    private void answer(int resultCode) {
        // Needs the last call to have started a screen; otherwise started is null and this line
        // throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        fb.onActivityResult(started.requestCode, resultCode, null);
        // Idling runs anything the result posted to the main looper before the caller reads the
        // Recorder.
        ShadowLooper.idleMainLooper();
    }

    private void signIn() {
        fb.login(activity, r);
        answer(Activity.RESULT_OK);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static final class Recorder implements PZSocialAuthListener, Listener.FriendListener, Listener.GameRequestListener,
            Listener.SharePhotoListener, Listener.FacebookNotificationListener {
        /**
         * Entries stay in arrival order; errors are kept as error:code, and only notification
         * errors add the message.
         */
        final List<Object> got = new ArrayList<>();

        Object last() {
            return PZFacebookHelperTest.last(got);
        }

        public void onAuthSuccess(JSONObject userInfo) { got.add(userInfo); }
        public void onAuthCancel() { got.add("cancel"); }
        public void onAuthError(int code, String msg) { got.add("error:" + code); }
        public void onFriendsSuccess(JSONArray friends) { got.add(friends); }
        public void onFriendsError(int code, String msg) { got.add("error:" + code); }
        /**
         * The recipients list's toString gives [2002], which the request test matches.
         */
        public void onRequestSuccess(String requestId, List<String> recipients) { got.add("request:" + requestId + ":" + recipients); }
        public void onRequestCancel() { got.add("cancel"); }
        public void onRequestError(int code, String msg) { got.add("error:" + code); }
        /**
         * Share results are kept as Integer codes, 0 on success.
         */
        public void sharePhotoCallback(int code, String msg) { got.add(code); }
        public void onNotificationSendError(int code, String msg) { got.add("error:" + code + ":" + msg); }
        public void onNotificationSendSuccess() { got.add("sent"); }
    }
}
