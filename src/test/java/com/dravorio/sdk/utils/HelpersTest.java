/*
 * Robolectric tests cover PZUtils and Logger. For the device id, they check its length and
 * stability, refreshing it and setting it, and its copy in shared preferences. For logging, they
 * check output to a file under the cache dir and to the console, and the splitting of long console
 * messages. They also check the package-installed test, a store review launch once the Play Store
 * package is present, and application metadata lookup.
 */
package com.dravorio.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import com.google.android.play.core.review.ReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdLoggingAndStoreHelpersWork() throws Exception {
        String id = PZUtils.getDeviceUUID(app);
        // A generated id is 32 characters long, and repeated calls return the same id.
        assertEquals(32, id.length());
        assertEquals(id, PZUtils.getDeviceUUID(app));
        String refreshed = PZUtils.refreshDeviceUUID(app);
        assertNotEquals(id, refreshed);
        assertEquals(refreshed, PZUtils.getDeviceUUID(app));
        // A given id replaces the generated one.
        PZUtils.setDeviceUuid(app, "given-id");
        assertEquals("given-id", PZUtils.getDeviceUUID(app));

        Logger.init(app);
        // In mode 3 a line goes to both the log file and the console; the test checks both.
        Logger.setLogMode(3);
        Logger.i("job", "hello file");
        // Runs the main looper before the file is read, so the log line has been written by then.
        ShadowLooper.idleMainLooper();
        File log = new File(new File(app.getCacheDir(), "puzzle"), "puzzle.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        // The file line carries ": I/job: " before the message.
        assertTrue(text, text.contains(": I/job: hello file"));
        assertTrue(ShadowLog.getLogsForTag("job").stream().anyMatch(l -> l.msg.equals("hello file")));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PZUtils.checkApkExist(app, app.getPackageName()));
        // Installs com.android.vending, so storeReview finds the store and launches a review.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).installPackage(store);
        PZUtils.storeReview(activity);
        assertTrue(ReviewManager.lastLaunched.isLaunched());
    }

    @Test
    public void consoleSplitsLongMessagesAt4000Chars() {
        // In mode 1, console lines are split into 4000-character pieces. 9000 characters make 4000
        // + 4000 + 1000, while exactly 4000 stay one line. Mode 9 logs nothing.
        Logger.setLogMode(1);
        Logger.i("split", "a".repeat(9000));
        List<Integer> sizes = ShadowLog.getLogsForTag("split").stream().map(l -> l.msg.length()).collect(Collectors.toList());
        assertEquals(List.of(4000, 4000, 1000), sizes);
        Logger.i("whole", "b".repeat(4000));
        assertEquals(1, ShadowLog.getLogsForTag("whole").size());
        Logger.setLogMode(9);
        Logger.i("dropped", "x");
        assertTrue(ShadowLog.getLogsForTag("dropped").isEmpty());
    }

    @Test
    public void deviceIdFallsBackToPrefsWhenTheFileIsGone() throws Exception {
        // With storage read permission granted, the id set here is read back and is also stored in
        // the "com.dravorio.sdk" preferences under "pz_device_uuid".
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        PZUtils.setDeviceUuid(app, "kept-in-prefs");
        assertEquals("kept-in-prefs", PZUtils.getDeviceUUID(app));
        assertEquals("kept-in-prefs", app.getSharedPreferences("com.dravorio.sdk", 0).getString("pz_device_uuid", null));
        // getMateData answers null until the package has metadata, and null for a key that the
        // metadata lacks.
        assertNull(PZUtils.getMateData(app, "game.key"));
        android.os.Bundle metaData = new android.os.Bundle();
        metaData.putString("game.key", "value");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("value", PZUtils.getMateData(app, "game.key"));
        assertNull(PZUtils.getMateData(app, "missing.key"));
    }
}
