package com.dravorio.sdk.unity;

import com.dravorio.sdk.unity.callback.IBackPressed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the back-press checks that SDK parts register; the game's own back press asks
 * isBackPressedConsumed() before handling the press itself.
 */
public class BackPressedUtil {

    private static final List<IBackPressed> backPressedList = new CopyOnWriteArrayList<>();

    public static void registerBackPressed(IBackPressed backPressed) {
        if (backPressed != null) {
            backPressedList.add(backPressed);
        }
    }

    /**
     * @return true when a registered check consumes the press; the checks after it are not asked
     */
    public static boolean isBackPressedConsumed() {
        for (IBackPressed backPressed : backPressedList) {
            if (backPressed.onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
