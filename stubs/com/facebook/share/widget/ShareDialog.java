/*
 * Stand-in for the Facebook SDK's ShareDialog (see DialogBase for the flow). A link share needs an
 * http(s) link; a photo share needs photos that each have a bitmap. What was shared is kept in
 * `shared`, and the result carries a new post id.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.net.Uri;

import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class ShareDialog extends DialogBase<ShareContent, Sharer.Result> {

    /** Test hook: every content shared, in order. */
    public static final List<ShareContent> shared = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicLong posts = new AtomicLong();

    public ShareDialog(Activity activity) {
        super(activity, 0xface + 1);
    }

    @Override
    String check(ShareContent content) {
        Uri url = content.getContentUrl();
        if (url != null && !"http".equals(url.getScheme()) && !"https".equals(url.getScheme())) {
            return "The link must be an http or https url: " + url;
        }
        if (content instanceof ShareLinkContent && url == null) {
            return "A link share needs a link";
        }
        if (content instanceof SharePhotoContent) {
            List<SharePhoto> photos = ((SharePhotoContent) content).getPhotos();
            if (photos.isEmpty()) {
                return "A photo share needs a photo";
            }
            for (SharePhoto photo : photos) {
                if (photo.getBitmap() == null) {
                    return "A photo needs a bitmap";
                }
            }
        }
        return null;
    }

    @Override
    Sharer.Result send(ShareContent content, String userId) {
        shared.add(content);
        return new Sharer.Result(userId + "_" + posts.incrementAndGet());
    }
}
