/*
 * Stand-in for the KingsGroup tools' window manager (com.kingsgroup.tools.KGWindowManager): its
 * window opens over the current activity (KGTools) when a test opens it, and a back press is
 * consumed only while the window is open.
 */
package com.kingsgroup.tools;

public class KGWindowManager {

    private static volatile boolean open;

    /** Opens the window over the current activity; false when there is none to draw over. */
    public static boolean openWindow() {
        open = KGTools.getCurrentActivity() != null;
        return open;
    }

    public static void closeWindow() {
        open = false;
    }

    public static boolean isConsumeBackPressed() {
        return open;
    }
}
