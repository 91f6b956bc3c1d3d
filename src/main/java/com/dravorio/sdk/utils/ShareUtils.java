/*
 * Shares an image to one target app and reports results through SharePhotoListener codes. Each
 * public method first checks that the target is installed or supported and reports an error code
 * if not. Then the work runs on ThreadPoolManager.EXECUTOR: raw bytes are written through
 * PZUtils.bytesToImageFile, or else the URL is downloaded with a 5 MB limit and saved through
 * saveFile. The file becomes a URI and the intent starts on the UI thread. Callbacks after the
 * check run on the worker thread, and code 0 means the share screen was requested, not that the
 * user finished sharing.
 */
package com.dravorio.sdk.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.dravorio.sdk.Listener.SharePhotoListener;
import com.dravorio.sdk.PZType;
import com.dravorio.sdk.twitter.PZTwitterHelper;

import java.io.File;
import java.io.IOException;

public class ShareUtils {

    /**
     * Byte data takes precedence; when the bytes are absent or the file cannot be written,
     * imageUrl is used. A failed download gives a null bitmap, saveFile then returns null, and
     * 45003 is reported.
     */
    public static void sharePhotoByLine(final Activity activity, final byte[] imageData, final String imageUrl, final SharePhotoListener listener){
        boolean isInstalled = PZUtils.checkApkExist(activity, "jp.naver.line.android");
        if (!isInstalled){
            // This check runs before any work is queued, so this callback runs on the caller's
            // thread.
            if (listener != null) listener.sharePhotoCallback(45001, "Line application is not installed");
            return;
        }

        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (imageData != null){
                    File file = PZUtils.bytesToImageFile(activity, imageData);
                    if (file != null && file.isFile()) {
                        Uri uri = PZUtils.getImageContentUri(activity, file);
                        sharePhotoByLine(activity, uri, "jp.naver.line.android");
                        if (listener != null) listener.sharePhotoCallback(0, "share photo by line success");
                        return;
                    }
                }

                if (!TextUtils.isEmpty(imageUrl)) {
                    // 5 is the size limit in MB handed to getBitmapSampleSize, so large images are
                    // down-sampled before saving.
                    Bitmap bitmap = PZUtils.returnBitMap(imageUrl, 5);
                    try {
                        File file = PZUtils.saveFile(activity, bitmap, "temp2.png");
                        if (file != null) {
                            Uri uri = PZUtils.getImageContentUri(activity, file);
                            sharePhotoByLine(activity, uri, "jp.naver.line.android");
                            if (listener != null) listener.sharePhotoCallback(0, "share photo by line success");
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) listener.sharePhotoCallback(45003, "Params is not valid");
                }
            }
        });
    }

    /**
     * Tries three targets in order: the chat picker activity as an explicit component, then its
     * launcher activity, then any activity of the package that accepts the plain send intent.
     * Copies are used so the base intent keeps no component for the last step. If nothing
     * resolves, nothing starts and no error is reported.
     */
    private static void sharePhotoByLine(final Activity activity, final Uri uri, final String applicationId){
        activity.runOnUiThread(() -> {
            String selectChatClass = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
            String launchActivityClass = "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity";
            ComponentName selectChat = new ComponentName(applicationId, selectChatClass);
            ComponentName launchActivity = new ComponentName(applicationId, launchActivityClass);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/jpeg,image/png");

            Intent selectChatIntent = new Intent(intent);
            Intent launchActivityIntent = new Intent(intent);

            selectChatIntent.setComponent(selectChat);
            if (selectChatIntent.resolveActivityInfo(activity.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY)!= null) {
                activity.startActivity(selectChatIntent);
            } else {
                launchActivityIntent.setComponent(launchActivity);
                if (launchActivityIntent.resolveActivityInfo(activity.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY)!= null) {
                    activity.startActivity(launchActivityIntent);
                } else {
                    intent.setPackage(applicationId);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Reports 41003 both when the plugin is unsupported and when neither input yields a file; the
     * unsupported case is reported only to a non-null listener. This method sends no success
     * callback itself and hands the listener to PZTwitterHelper with the URI, tip and url.
     */
    public static void sharePhotoByTwitter(final Activity activity,
                                           final byte[] imageData,
                                           final String imageUrl,
                                           final String tip,
                                           final String url,
                                           final SharePhotoListener listener){
        if (!Utils.isSupported(PZType.PZPlugin.PZ_TWITTER)) {
            if (listener != null){
                listener.sharePhotoCallback(41003, "Twitter is not support!");
                Logger.i("Twitter is not support!");
            }
            return;
        }

        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (imageData != null){
                    File file = PZUtils.bytesToImageFile(activity, imageData);
                    if (file != null && file.isFile()) {
                        Uri uri;
                        // A content URI is used when the app is installed; otherwise a plain file
                        // URI goes to the helper.
                        if (Utils.isPackageInstalled(activity, "com.twitter.android")){
                            uri = PZUtils.getImageContentUri(activity, file);
                        }else {
                            uri = Uri.fromFile(file);
                        }
                        PZTwitterHelper.getInstance().sharePhotoByTwitter(activity, uri, tip, url, listener);
                        return;
                    }
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    Bitmap bitmap = PZUtils.returnBitMap(imageUrl, 5);
                    try {
                        File file = PZUtils.saveFile(activity, bitmap, "temp2.png");
                        if (file != null) {
                            Uri uri;
                            if (Utils.isPackageInstalled(activity, "com.twitter.android")){
                                uri = PZUtils.getImageContentUri(activity, file);
                            }else {
                                uri = Uri.fromFile(file);
                            }
                            PZTwitterHelper.getInstance().sharePhotoByTwitter(activity, uri, tip, url, listener);
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) listener.sharePhotoCallback(41003, "Params is not valid");
                }
            }
        });
    }

    /**
     * Follows the same bytes-then-URL order, with a third step: if download or save fails,
     * imageUrl is treated as a local path and looked up in MediaStore. Example: /sdcard/DCIM/a.jpg
     * fails as a URL, returnBitMap returns null, saveFile returns null, and getImageUri finds the
     * gallery row for a.jpg.
     */
    public static void sharePhotoByInstagram(final Activity activity, final byte[] imageData, final String imageUrl, final SharePhotoListener listener){
        boolean isInstalled = Utils.isPackageInstalled(activity, "com.instagram.android");
        if (!isInstalled){
            if (listener != null) listener.sharePhotoCallback(44001, "Instagram app is not installed");
            return;
        }

        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (imageData != null){
                    File file = PZUtils.bytesToImageFile(activity, imageData);
                    if (file != null && file.isFile()) {
                        if (listener != null) listener.sharePhotoCallback(0, "Share by instagram success");
                        PZUtils.sharePhotoByIns(activity, PZUtils.getImageContentUri(activity, file));
                        return;
                    }
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    Bitmap bitmap = PZUtils.returnBitMap(imageUrl, 5);
                    try {
                        // temp3.png keeps this file apart from the temp2.png that the chat and
                        // Twitter paths write.
                        File file = PZUtils.saveFile(activity, bitmap, "temp3.png");
                        if (file != null) {
                            PZUtils.sharePhotoByIns(activity, PZUtils.getImageContentUri(activity, file));
                            if (listener != null) listener.sharePhotoCallback(0, "Share by instagram success");
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Uri photoUri = PZUtils.getImageUri(activity, imageUrl);
                    if (photoUri != null) {
                        PZUtils.sharePhotoByIns(activity, photoUri);
                        return;
                    }
                    if (listener != null) listener.sharePhotoCallback(44003, "Params is not valid");
                }
            }
        });
    }

    /**
     * Mirrors sharePhotoByInstagram for its own package, with the chooser limited to that package
     * through sharePhotoByPackage. Its codes are 47001 and 47003, and its saved file is temp4.png.
     */
    public static void sharePhotoByVK(final Activity activity, final byte[] imageData, final String imageUrl, final SharePhotoListener listener){
        boolean isInstalled = Utils.isPackageInstalled(activity, "com.vkontakte.android");
        if (!isInstalled){
            if (listener != null) listener.sharePhotoCallback(47001, "VK app is not installed");
            return;
        }

        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (imageData != null){
                    File file = PZUtils.bytesToImageFile(activity, imageData);
                    if (file != null && file.isFile()) {
                        if (listener != null) listener.sharePhotoCallback(0, "Share by VK success");
                        PZUtils.sharePhotoByPackage(activity, "com.vkontakte.android", PZUtils.getImageContentUri(activity, file));
                        return;
                    }
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    Bitmap bitmap = PZUtils.returnBitMap(imageUrl, 5);
                    try {
                        File file = PZUtils.saveFile(activity, bitmap, "temp4.png");
                        if (file != null) {
                            PZUtils.sharePhotoByPackage(activity, "com.vkontakte.android", PZUtils.getImageContentUri(activity, file));
                            if (listener != null) listener.sharePhotoCallback(0, "Share by vk success");
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // As in sharePhotoByInstagram, a failed download or save falls back to looking
                    // up imageUrl as a local gallery path.
                    Uri photoUri = PZUtils.getImageUri(activity, imageUrl);
                    if (photoUri != null) {
                        PZUtils.sharePhotoByPackage(activity, "com.vkontakte.android", photoUri);
                        return;
                    }
                    if (listener != null) listener.sharePhotoCallback(47003, "Params is not valid");
                }
            }
        });
    }
}
