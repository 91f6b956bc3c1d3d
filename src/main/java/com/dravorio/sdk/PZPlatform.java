package com.dravorio.sdk;

import android.app.Activity;
import android.content.Intent;

import com.dravorio.sdk.data.PZAppData;
import com.dravorio.sdk.extend.PermissionWrapper;
import com.dravorio.sdk.notification.PZNotificationService;
import com.dravorio.sdk.notification.PZNotificationWrapper;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZChannelConfig;

/**
 * The SDK's start. The game hands in its activity and settings once, then the player when one
 * enters the game.
 */
public class PZPlatform {

    private static final PZPlatform INSTANCE = new PZPlatform();

    private static volatile PZPlayer player = new PZPlayer(null, null);

    private Activity activity;
    private PZConfig config;

    public static PZPlatform getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, PZConfig config) {
        this.activity = activity;
        this.config = config;
        Logger.init(activity.getApplication());
        Logger.setEnv(config.getEnv() == 0 ? 0 : 1);
        PZAppData.init(activity.getApplicationContext());
        PZChannelConfig.getInstance().init(config);
        PZNotificationWrapper.getInstance().onNewIntent(activity.getIntent());
        PermissionWrapper.initialize();
        activity.startService(new Intent(activity, PZNotificationService.class));
    }

    public Activity getActivity() {
        return activity;
    }

    public PZConfig getConfig() {
        return config;
    }

    /**
     * @return the player that entered the game; without one, a player with no ids
     */
    public static PZPlayer getPlayer() {
        return player;
    }

    public static void enterGame(PZPlayer enteredPlayer) {
        player = enteredPlayer == null ? new PZPlayer(null, null) : enteredPlayer;
    }
}
