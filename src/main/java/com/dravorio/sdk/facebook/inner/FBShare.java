/*
 * Opens Facebook's share dialog for a link or a photo and reports the outcome to the game's
 * listener. Both methods take FBLogin's CallbackManager and answer CODE_NOT_INIT until
 * FBLogin.initialize has run. They check their inputs before any dialog is shown. Each call builds
 * a fresh ShareDialog and registers its callback on that one shared manager, which
 * FBLogin.onActivityResult feeds.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dravorio.sdk.Listener.ShareLinkListener;
import com.dravorio.sdk.Listener.SharePhotoListener;

/**
 * Shares through Facebook's share dialog. The result arrives when the game's activity forwards
 * it to PZFacebookHelper.onActivityResult. Codes as in FBLogin; a photo share answers 0 on success.
 */
public class FBShare {

    private static final class FBShareHolder {
        private static final FBShare INSTANCE = new FBShare();
    }

    public static FBShare getInstance() {
        return FBShareHolder.INSTANCE;
    }

    private FBShare() {}

    public void shareLink(Activity activity, String linkUrl, String message, final ShareLinkListener listener) {
        CallbackManager callbackManager = FBLogin.getInstance().getCallbackManager();
        if (callbackManager == null) {
            listener.onShareError(FBLogin.CODE_NOT_INIT, "PZFacebookHelper.init was not called");
            return;
        }
        // A null or empty URL is rejected before parsing; a non-empty but malformed one still goes
        // to the dialog, since Uri.parse does not validate.
        if (TextUtils.isEmpty(linkUrl)) {
            listener.onShareError(FBLogin.CODE_PARAMS, "Params is not valid");
            return;
        }
        // The message becomes the quote attached to the link.
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(linkUrl)).setQuote(message).build();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                listener.onShareSuccess(result.getPostId());
            }

            @Override
            public void onCancel() {
                listener.onShareCancel();
            }

            @Override
            public void onError(FacebookException error) {
                listener.onShareError(FBLogin.CODE_FACEBOOK_ERROR, error.getMessage());
            }
        });
        dialog.show(content);
    }

    /**
     * The first length bytes of media_data hold the image; linkUrl is optional.
     */
    public void sharePhoto(Activity activity, byte[] media_data, int length, String linkUrl, String message, final SharePhotoListener listener) {
        CallbackManager callbackManager = FBLogin.getInstance().getCallbackManager();
        if (callbackManager == null) {
            listener.sharePhotoCallback(FBLogin.CODE_NOT_INIT, "PZFacebookHelper.init was not called");
            return;
        }
        // Bounds are checked before decoding, so a zero length or a length past the array's end
        // gives the params error instead of an exception. For example, a 4096-byte array with
        // length 5000 fails here. Bytes that do not decode as an image also leave bitmap null.
        Bitmap bitmap = media_data == null || length <= 0 || length > media_data.length ? null : BitmapFactory.decodeByteArray(media_data, 0, length);
        if (bitmap == null) {
            listener.sharePhotoCallback(FBLogin.CODE_PARAMS, "Params is not valid");
            return;
        }
        // The message becomes the photo's caption.
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setCaption(message).build();
        SharePhotoContent.Builder content = new SharePhotoContent.Builder().addPhoto(photo);
        // The link is attached to the photo content only when one is given.
        if (!TextUtils.isEmpty(linkUrl)) {
            content.setContentUrl(Uri.parse(linkUrl));
        }
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Unlike shareLink, success carries no post id: 0 alone marks success.
                listener.sharePhotoCallback(0, "share photo by facebook success");
            }

            @Override
            public void onCancel() {
                // A cancel is reported through the same single callback, distinguished only by
                // CODE_CANCEL.
                listener.sharePhotoCallback(FBLogin.CODE_CANCEL, "share photo by facebook cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                listener.sharePhotoCallback(FBLogin.CODE_FACEBOOK_ERROR, error.getMessage());
            }
        });
        dialog.show(content.build());
    }
}
