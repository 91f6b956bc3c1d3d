package com.dravorio.sdk.twitter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dravorio.sdk.Listener.SharePhotoListener;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZUtils;
import com.dravorio.sdk.utils.Utils;

import java.io.File;

/**
 * Shares a photo to Twitter through an Android ACTION_SEND intent, with no Twitter SDK: straight
 * to the Twitter app when it is installed, else through a chooser. Codes: 0 shared, 41003 no
 * usable image, 41001 no app could take the share.
 */
public class PZTwitterHelper {

    private static final String TWITTER_PACKAGE = "com.twitter.android";

    private static final PZTwitterHelper INSTANCE = new PZTwitterHelper();

    public static PZTwitterHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The intent starts on the UI thread, and the listener hears the code there, after the start.
     */
    public void sharePhotoByTwitter(final Activity activity, final Uri imageUri, final String tip,
                                    final String url, final SharePhotoListener listener) {
        if (activity == null || imageUri == null) {
            if (listener != null) listener.sharePhotoCallback(41003, "Params is not valid");
            return;
        }
        activity.runOnUiThread(() -> {
            int code = 0;
            String msg = "share photo by twitter success";
            try {
                Uri uri = imageUri;
                // Another app can't open a file uri from N on, so the file goes out through the
                // FileProvider.
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    uri = PZUtils.getImageContentUri(activity, new File(uri.getPath()));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                String text = TextUtils.isEmpty(url) ? tip : (TextUtils.isEmpty(tip) ? url : tip + " " + url);
                if (!TextUtils.isEmpty(text)) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (Utils.isPackageInstalled(activity, TWITTER_PACKAGE)) {
                    intent.setPackage(TWITTER_PACKAGE);
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(Intent.createChooser(intent, "Share to"));
                }
            } catch (Exception e) {
                Logger.w("share photo by twitter failed: " + e);
                code = 41001;
                msg = "No application can share to twitter";
            }
            if (listener != null) listener.sharePhotoCallback(code, msg);
        });
    }
}
