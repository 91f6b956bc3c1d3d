/*
 * Static helpers used by the SDK's sharing code: a persistent device id, store review and listing
 * launches, image download and storage, share intents, media lookup and manifest queries. The
 * device id always lives in app preferences, and also in a file when the storage layout and
 * permission allow it. getDeviceUUID reads through loadDeviceUUIDCompat and creates a new id only
 * when both stores are empty. Images reach the share folder either as raw bytes or as a
 * downloaded, down-sampled Bitmap, and getImageContentUri turns that file into a URI for share
 * intents.
 */
package com.dravorio.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class PZUtils {

    /**
     * Preferences file name; PZ_DEVICE_UUID serves both as the key inside it and as the name of
     * the id file on disk.
     */
    private static final String PZ_DEVICE_PREFS = "com.dravorio.sdk";
    private static final String PZ_DEVICE_UUID = "pz_device_uuid";

    private static String createUuid(){
        return UUID.randomUUID().toString();
    }

    public static String generateUniqueId() {
        return Utils.md5(createUuid());
    }

    /**
     * Returns the stored id if loadDeviceUUIDCompat finds one. An empty or missing value makes a
     * new random digest, which is saved so later calls return the same id.
     */
    public static String getDeviceUUID(Context context){
        String deviceUUID = loadDeviceUUIDCompat(context);
        if (TextUtils.isEmpty(deviceUUID)) {
            deviceUUID = Utils.md5(createUuid());
            saveDeviceUUID(context, deviceUUID);
        }
        return deviceUUID;
    }


    public static String getNewDeviceUUID(){
        return Utils.md5(createUuid());
    }

    /**
     * Replaces the stored id unconditionally, so the next getDeviceUUID call returns this value
     * instead of the previous one.
     */
    public static String refreshDeviceUUID(Context context){
        String newDeviceUUID = Utils.md5(createUuid());
        saveDeviceUUID(context, newDeviceUUID);
        return newDeviceUUID;
    }

    public static void setDeviceUuid(Context context, String deviceUuid) {
        saveDeviceUUID(context, deviceUuid);
    }

    private static void saveDeviceUUID(Context context, String uuid) {
        // The file copy is written only where getFileDirectory points at external storage and
        // write permission is held; otherwise only preferences keep the id. A failed file write is
        // printed and does not stop the preferences write below.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) && Utils.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                File propertyFile = new File(getFileDirectory(context), PZ_DEVICE_UUID);
                FileOutputStream outputStream = new FileOutputStream(propertyFile);
                outputStream.write(uuid.getBytes());
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs in every case, so preferences always hold the latest id; apply() commits in the
        // background but updates the in-memory copy at once.
        context.getSharedPreferences(PZ_DEVICE_PREFS, Context.MODE_PRIVATE).edit().putString(PZ_DEVICE_UUID, uuid).apply();
    }

    /**
     * The file takes precedence over preferences, and without read permission only preferences are
     * consulted. Any exception while reading the file, a missing file included, yields null and
     * falls through to preferences. An id found only in preferences is written back through
     * saveDeviceUUID, so the file is restored where allowed.
     */
    private static String loadDeviceUUIDCompat(Context context) {
        String deviceUUID;

        // 优先读取External目录下的文件
        if (Utils.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            RandomAccessFile randomAccessFile;
            try {
                File uuidFile = new File(getFileDirectory(context), PZ_DEVICE_UUID);
                // When the file is missing under the legacy layout, an id file at the root of
                // external storage is moved into the Android/data folder before reading.
                if (!uuidFile.exists()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) {
                        // 迁移 sdcard 根目录下的旧文件
                        File originFile = new File(Environment.getExternalStorageDirectory(), PZ_DEVICE_UUID);
                        if (originFile.exists()) {
                            originFile.renameTo(uuidFile);
                            originFile.delete();
                        }
                    }
                }
                randomAccessFile = new RandomAccessFile(uuidFile, "r");
                // The whole file is read into one buffer, so an empty file gives an empty string,
                // which counts as no id below.
                byte[] bytes = new byte[(int) randomAccessFile.length()];
                randomAccessFile.readFully(bytes);
                randomAccessFile.close();
                deviceUUID = new String(bytes);
            } catch (Exception e) {
                Logger.w("FileNotFoundException: /storage/emulated/0/Android/data/" + PZ_DEVICE_UUID + ".");
                deviceUUID = null;
            }
            if (TextUtils.isEmpty(deviceUUID)) {
                deviceUUID = context.getSharedPreferences(PZ_DEVICE_PREFS, Context.MODE_PRIVATE).getString(PZ_DEVICE_UUID, null);
                if (!TextUtils.isEmpty(deviceUUID)) {
                    // 写回文件
                    saveDeviceUUID(context, deviceUUID);
                }
            }
        } else {
            deviceUUID = context.getSharedPreferences(PZ_DEVICE_PREFS, Context.MODE_PRIVATE).getString(PZ_DEVICE_UUID, null);
        }
        return deviceUUID;
    }

    /**
     * Returns the folder path with a trailing slash, creating the folder if needed. Before Android
     * 10 or under legacy storage this is the Android/data folder at the root of external storage,
     * not this app's own package folder. Otherwise it is an Android/data subfolder of the app's
     * internal files directory. The mkdirs result is ignored, so a failure only shows up later as
     * a read or write exception.
     */
    private static String getFileDirectory(Context context) {
        String dir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) {
            // Android 10 以下或 legacy 存储模式直接获取 sdcard 目录
            dir = Environment.getExternalStorageDirectory() + "/Android/data/";
        } else {
            // 其余情况使用应用内部 files 目录
            dir = context.getFilesDir().getAbsolutePath() + "/Android/data/";
        }

        File file = new File(dir);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return dir;
    }

    /**
     * From Lollipop on, this requests a ReviewInfo and launches the in-app review flow from the
     * completion listener; both steps are asynchronous and only log their outcome. Older versions
     * open the store listing through storeDetails instead. Any Throwable thrown while starting is
     * printed and swallowed.
     */
    public static void storeReview(final Activity activity){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
                Task<ReviewInfo> reviewInfoTask = reviewManager.requestReviewFlow();
                reviewInfoTask.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        Logger.d("request review flow result="+ task.getResult());
                        Task<Void> launchFlow = reviewManager.launchReviewFlow(activity, reviewInfo);
                        launchFlow.addOnCompleteListener(launchTask -> Logger.d("launch review flow complete ! result="+ task.getResult()));
                    } else {
                        Logger.w("Obtain Review Info failed ! "+task.getException());
                    }
                });
            } else {
                storeDetails(activity);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Tries the market: scheme first and falls back to the web listing URL. If neither resolves to
     * an activity, nothing starts and no error is reported.
     */
    public static void storeDetails(final Activity activity){
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        // The package pin stays on the intent for the web fallback below, so when that package is
        // installed only it can handle the link.
        if (Utils.isPackageInstalled(activity, "com.android.vending")){
            intent.setPackage("com.android.vending");
        }

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Requests one permission with request code 10000; the answer arrives in the activity's
     * onRequestPermissionsResult under that code. A null permission is ignored.
     */
    public static void requestPermissions(final Activity activity, String permission){
        if (permission != null){
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    10000);
        }
    }

    /**
     * From Android N on, the authority is the package name plus .FileProvider. The manifest must
     * declare a provider with that authority covering the file's folder, or getUriForFile throws
     * IllegalArgumentException.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(imageFile);
        }else{
            return FileProvider.getUriForFile(context,
                    context.getPackageName() + ".FileProvider",
                    imageFile);
        }
    }

    //根据图片网络地址获取图片
    public static Bitmap returnBitMap(String url, int limitImageSize) {
        // 先读取图片尺寸计算压缩比例，再借助 mark/reset 重新读取输入流解码出压缩后的Bitmap
        // 初始化bitmap对象
        Bitmap bitmap = null;
        // This is a blocking network call and must run off the main thread, as the share helpers
        // do through their executor. It returns null for a non-200 status, a malformed URL or a
        // failed read.
        HttpURLConnection conn = null;
        try {
            conn = getHttpURLConnection(url);
            conn.connect();
            // 获取返回码
            int responseCode = conn.getResponseCode();
            // 如果连接状态正常
            if (responseCode == 200) {
                // 获取内容
                InputStream in = conn.getInputStream();
                BufferedInputStream bin = new BufferedInputStream(in);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The bounds-only pass reads from the stream, often past the 8 KB buffer, so the
                // mark keeps all it reads and the stream rewinds to it before the full decode.
                bin.mark(Integer.MAX_VALUE);
                BitmapFactory.decodeStream(bin, null, options);
                bin.reset();
                // The decoder rounds a sample size down to a power of two, so a computed 3 decodes
                // at 2.
                options.inSampleSize = getBitmapSampleSize(options, limitImageSize);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(bin, null, options);
                bin.close();
                in.close();
            }
            // 返回结果
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Non-200 responses and failed reads also disconnect, and return null.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    // 缩放比例越大，图片越模糊 //等于1，就是原图
    private static int getBitmapSampleSize(BitmapFactory.Options options, int limitImageSize) {
        // limitImageSize is in MB: 5 gives 5,242,880 bytes, and 0 disables sampling. Example: a
        // 2000x1500 image at the default ARGB_8888 is 12,000,000 bytes. The quotient
        // 12,000,000 / 5,242,880 is 2.29, and sqrt gives 1.51, so sampleSize rounds up to 2. An
        // image within the limit keeps the starting value 1.
        int limitBytes = limitImageSize * 1024 * 1024;
        if (limitBytes == 0) return 1;
        int sampleSize = 1;
        int picWidth = options.outWidth;
        int picHeight = options.outHeight;
        int bytesPerPixel;
        // Only the requested config is checked, not the image's own format; any config other than
        // ALPHA_8 or ARGB_8888 is counted as 2 bytes.
        if (options.inPreferredConfig == Bitmap.Config.ALPHA_8)
            bytesPerPixel = 1;
        else if (options.inPreferredConfig == Bitmap.Config.ARGB_8888)
            bytesPerPixel = 4;
        else
            bytesPerPixel = 2;
        int picBytes = picWidth * picHeight * bytesPerPixel;
        if (picBytes > limitBytes){
            // The square root turns the byte ratio into a per-side factor, since sampling by n
            // divides both width and height by n. Example: 4000x3000 at 4 bytes is 48,000,000
            // bytes, the ratio to 5 MB is 9.16, sqrt gives 3.03, and the ceiling is 4.
            sampleSize = (int) Math.ceil(Math.sqrt((double) picBytes / limitBytes));
        }
        Logger.i("NetBitmap", picWidth+"*"+picHeight +"\n单位像素大小："+bytesPerPixel +"\n实际文件大小(kb):"+picBytes/1000+"kb ("+picBytes/1024/1024+"MB)\nsampleSize:"+sampleSize);
        return sampleSize;
    }

    /**
     * Only builds the connection object; the caller connects it. A malformed URL throws from new
     * URL and a non-http URL fails the cast, and both reach the caller's catch.
     */
    private static HttpURLConnection getHttpURLConnection(String imgUrl) throws Exception {
        HttpURLConnection conn;
        //转换为url
        URL url = new URL(imgUrl);
        // 获取连接
        conn = (HttpURLConnection) url.openConnection();
        // 设置超时间为10秒
        conn.setConnectTimeout(10000);
        // 设置请求方式
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        conn.setRequestProperty("Accept", "*/*");
        return conn;
    }

    /**
     * Writes the bitmap into the share folder under picName, replacing any file of that name, and
     * returns it. Returns null for a null bitmap or when the folder cannot be made. The data is
     * JPEG at quality 80 whatever the name's extension. The method shares the class lock with
     * bytesToImageFile, and IO errors propagate to the caller.
     */
    public static synchronized File saveFile(Context context, Bitmap bm, String picName) throws IOException {
        if (bm == null)
            return null;
        final String filesPath = context.getFilesDir() + "/share/";
        File file = new File(filesPath);
        if (!file.exists()) {
            // mkdir creates only one level, which suffices because getFilesDir has already created
            // the files directory.
            if (!file.mkdir()) {
                return null;
            }
        }
        final File imageFile = new File(filesPath + picName);

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();

        return imageFile;
    }

    /**
     * Writes the bytes unchanged to share/1.png, so each call replaces the previous file. The File
     * is assigned before writing, so even after a caught write error a File is returned; callers
     * check isFile() before use.
     */
    public static synchronized File bytesToImageFile(Context context, byte[] bytes) {
        File imageFile = null;
        try {
            final String filesPath = context.getFilesDir() + "/share/";
            File file = new File(filesPath);
            if (!file.exists()) {
                if (!file.mkdir()) {
                    return null;
                }
            }
            String picName = "1.png";
            imageFile = new File(filesPath + picName);

            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
            fileOutputStream.write(bytes, 0, bytes.length);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageFile;
    }

    public static void sharePhotoByIns(final Activity activity, final Uri imageUri){
        activity.runOnUiThread(() -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            activity.startActivity(Intent.createChooser(shareIntent, "Share to"));
        });
    }


    /**
     * With a non-empty applicationId the chooser lists only that package's activities.
     */
    public static void sharePhotoByPackage(final Activity activity, final String applicationId, final Uri imageUri){
        activity.runOnUiThread(() -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            if (!TextUtils.isEmpty(applicationId)) {
                shareIntent.setPackage(applicationId);
            }
            activity.startActivity(Intent.createChooser(shareIntent, "Share to"));
        });
    }

    //获取本地图片Uri
    public static Uri getImageUri(Context context, String path) {
        // Returns the content URI of a MediaStore image matching the local path. Returns null
        // without read permission, with no match, or with no cursor.
        if (!Utils.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.e("Share:", "Share local image needs Storage Permission");
            return null;
        }
        Uri uri;
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATA,
        };
        Cursor cursor = context.getContentResolver().query(
                media,
                projection,
                null,
                new String[]{},
                null);
        //遍历图片数据库，是否存在该路径的图片
        if (cursor != null && cursor.moveToFirst()){
            do {
                final int displayNameCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                final int dataCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String displayName = cursor.getString(displayNameCol);
                String data = cursor.getString(dataCol);
                // Example: /sdcard/DCIM/a.jpg gives a.jpg; a path with no slash is used whole,
                // since lastIndexOf returns -1.
                String fileName = path.substring(path.lastIndexOf("/") + 1);
                // The first row whose display name equals the file name wins, even if it sits in
                // another folder. Otherwise DATA must contain the full path and end with the file
                // name.
                if( fileName.equals(displayName) || (data != null && (data.contains(path)) && data.endsWith(fileName)) ){
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    uri = ContentUris.withAppendedId(media, id);
                    cursor.close();
                    return uri;
                }
            }while (cursor.moveToNext());
            cursor.close();
        }
        return null;
    }

    /**
     * Reads a value from the app's manifest meta-data. Returns an empty string when the package
     * lookup fails, and null when there is no meta-data bundle or no such key, so callers must
     * handle both.
     */
    public static Object getMateData(Context context, String key){
        Object value = "";
        try{
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData == null ? null : appInfo.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.d(String.format(Locale.ENGLISH, "Not find %s key !", key));
        }

        return value;
    }

    /**
     * 校验是否安装某应用
     * @param context 上下文
     * @param pkgName 包名
     * @return 是否已安装
     */
    public static boolean checkApkExist(Context context, String pkgName) {
        // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept. Any lookup
        // exception returns false, as does a null name.
        if (pkgName != null) {
            try {
                context.getPackageManager().getApplicationInfo(pkgName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }else {
            return false;
        }
    }
}
