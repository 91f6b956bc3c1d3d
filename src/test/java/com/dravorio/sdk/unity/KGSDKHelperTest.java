/*
 * Robolectric tests check the KG tool hooks that a game activity starts and feeds. GameActivity
 * calls KGSDKHelper.initKgTool before forwarding onCreate, then forwards start, resume and pause
 * through BaseAppLifecycle. The tests read back KG's current activity, lifecycle state and last
 * activity result. They also check that the back key is consumed only while a KG window is open.
 * After each test the window is closed, so an open window cannot carry into the next test.
 */
package com.dravorio.sdk.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.unity.otherplugin.KGSDKHelper;
import com.kingsgroup.tools.KGActivityLifecycle;
import com.kingsgroup.tools.KGTools;
import com.kingsgroup.tools.KGWindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KGSDKHelperTest {

    /** The game's activity: starts the KG hooks and forwards its lifecycle. */
    public static class GameActivity extends Activity {
        @Override protected void onCreate(Bundle b) { super.onCreate(b); KGSDKHelper.initKgTool(this); BaseAppLifecycle.onCreate(this); }
        @Override protected void onStart() { super.onStart(); BaseAppLifecycle.onStart(this); }
        @Override protected void onResume() { super.onResume(); BaseAppLifecycle.onResume(this); }
        @Override protected void onPause() { super.onPause(); BaseAppLifecycle.onPause(this); }
    }

    @After
    public void closeWindow() {
        KGWindowManager.closeWindow();
    }

    @Test
    public void forwardedLifecycleEndsWithThePause() {
        // setup() takes the activity through create, start and resume, so the state read next is
        // "resumed".
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        assertSame(game.get(), KGTools.getCurrentActivity());
        assertEquals("resumed", KGActivityLifecycle.instance().getState());
        game.pause();
        assertEquals("paused", KGActivityLifecycle.instance().getState());
        // An activity result with a null intent is still recorded, as request code 7 and
        // RESULT_OK.
        BaseAppLifecycle.onActivityResult(7, Activity.RESULT_OK, null);
        assertArrayEquals(new int[]{7, Activity.RESULT_OK}, KGActivityLifecycle.instance().getLastResult());
    }

    @Test
    public void backIsConsumedOnlyWhileTheWindowIsOpen() {
        Robolectric.buildActivity(GameActivity.class).setup();
        assertFalse(BackPressedUtil.isBackPressedConsumed());
        assertTrue(KGWindowManager.openWindow());
        assertTrue(BackPressedUtil.isBackPressedConsumed());
        // While the window is open, the back key is reported as handled. A menu key is not
        // handled.
        assertTrue(BaseAppLifecycle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(BaseAppLifecycle.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        KGWindowManager.closeWindow();
        assertFalse(BackPressedUtil.isBackPressedConsumed());
    }
}
