/*
 * Robolectric tests call ShareUtils to share a photo to Instagram, VK, Twitter and Line. The photo
 * is given either as bytes or as a URL served by a local HttpServer. Each share answers the
 * SharePhotoListener with a code and starts an activity. awaitShare runs the main looper until
 * both have happened. The shared file reaches the other app as a FileProvider content URI under
 * SHARE. From bytes the file is "1.png", and from a downloaded URL it is "temp4.png". An app
 * counts as installed once install adds its package.
 */
package com.dravorio.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.dravorio.sdk.Listener.SharePhotoListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    /**
     * The FileProvider authority and "share" path that every expected content URI starts with.
     */
    private static final String SHARE = "content://com.dravorio.sdk.FileProvider/share/";

    private Activity activity;
    /**
     * Starts at -1, so a listener that never answered cannot pass for success, 0.
     */
    private final int[] code = {-1};
    /**
     * Not final: a test that shares twice needs a fresh latch, because the first one is already at
     * zero.
     */
    private CountDownLatch answered = new CountDownLatch(1);
    private final SharePhotoListener listener = (c, msg) -> { code[0] = c; answered.countDown(); };

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots for the life of the process, but each test has its own files dir
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it has to be made accessible before the static map can be read
        // and cleared.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The installed package's applicationInfo also carries the package name.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Runs the UI thread until the listener has answered and the share has started. */
    private Intent awaitShare() throws InterruptedException {
        // Waits up to 10 seconds for both the listener's answer and a started activity. Each round
        // waits 10 ms on the latch, then runs the main looper so the posted work can go on. It
        // then requires code 0.
        long end = System.currentTimeMillis() + 10_000;
        while (!(answered.getCount() == 0 && shadowOf(activity).peekNextStartedActivity() != null)
                && System.currentTimeMillis() < end) {
            answered.await(10, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, code[0]);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    @Test
    public void bytesAreSharedToInstagramAsAContentUri() throws Exception {
        install("com.instagram.android");
        // Instagram gets a chooser. The ACTION_SEND intent inside it carries the bytes saved as
        // share/1.png.
        ShareUtils.sharePhotoByInstagram(activity, new byte[]{1, 2, 3}, null, listener);
        Intent chooser = awaitShare();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(SHARE + "1.png"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void aPhotoUrlIsDownloadedAndSharedToVKAndTwitter() throws Exception {
        // Random pixels from a fixed seed keep the compressed PNG over 8192 bytes, which the next
        // assertion checks, and make the image the same on every run.
        Bitmap png = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 120; y++) png.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] body = out.toByteArray();
        assertTrue(body.length > 8192);
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.png", ex -> { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); });
        out.reset();
        // A blank 800x500 image is small as a PNG, but decoded at 4 bytes per pixel it takes
        // 800*500*4 = 1,600,000 bytes.
        Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] big = out.toByteArray();
        server.createContext("/big.png", ex -> { ex.sendResponseHeaders(200, big.length); ex.getResponseBody().write(big); ex.close(); });
        server.start();
        try {
            install("com.vkontakte.android");
            String photoUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
            // No bytes are given, so the photo has to be downloaded from the URL and saved as
            // share/temp4.png.
            ShareUtils.sharePhotoByVK(activity, null, photoUrl, listener);
            Intent send = awaitShare().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals("com.vkontakte.android", send.getPackage());
            assertEquals(Uri.parse(SHARE + "temp4.png"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            // within the 5 MB budget the download keeps its size
            Bitmap saved = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "share/temp4.png").getPath());
            assertEquals(200, saved.getWidth());
            assertEquals(120, saved.getHeight());
            // 1.6 MB decoded, under twice a 1 MB budget, is still halved
            Bitmap halved = PZUtils.returnBitMap("http://127.0.0.1:" + server.getAddress().getPort() + "/big.png", 1);
            assertEquals(400, halved.getWidth());
            assertEquals(250, halved.getHeight());
            // the same URL to Twitter keeps the game's link
            answered = new CountDownLatch(1);
            install("com.twitter.android");
            // The tip and the link reach Twitter joined by one space.
            ShareUtils.sharePhotoByTwitter(activity, null, photoUrl, "Look", "https://example.com/g", listener);
            assertEquals("Look https://example.com/g", awaitShare().getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            // Stops the local server even when an assertion fails, so it does not outlive the
            // test.
            server.stop(0);
        }
    }

    @Test
    public void lineNotInstalledAnswers45001() {
        // The Line app is not installed, and 45001 is already set when the call returns, with no
        // looper run.
        ShareUtils.sharePhotoByLine(activity, new byte[]{1}, null, listener);
        assertEquals(45001, code[0]);
    }

    @Test
    public void bytesAreSharedToTheTwitterAppWithTipAndUrl() throws Exception {
        // without the app, a chooser gets the file through the FileProvider
        ShareUtils.sharePhotoByTwitter(activity, new byte[]{1, 2}, null, "Look", null, listener);
        Intent chooser = awaitShare().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse(SHARE + "1.png"), chooser.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        answered = new CountDownLatch(1);
        install("com.twitter.android");
        // Once the Twitter app is installed, the send intent goes straight to its package, with no
        // chooser, and carries the tip, the link and the file.
        ShareUtils.sharePhotoByTwitter(activity, new byte[]{1, 2}, null, "Look", "https://example.com/g", listener);
        Intent send = awaitShare();
        assertEquals("com.twitter.android", send.getPackage());
        assertEquals("Look https://example.com/g", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse(SHARE + "1.png"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
}
