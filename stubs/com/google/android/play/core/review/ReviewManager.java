/*
 * Stand-in for the Play Core in-app review service. A review flow can be had only where the Play
 * Store app is on the device; launching it marks the ticket as shown and keeps the last one shown,
 * since there is no Play Store here to draw the review card.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {

    private static final String PLAY_STORE = "com.android.vending";

    public static ReviewInfo lastLaunched;

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return Task.forException(new IllegalStateException("The Play Store is not installed"));
        }
        return Task.forResult(new ReviewInfo(context.getPackageName()));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        if (reviewInfo == null || !reviewInfo.packageName.equals(activity.getPackageName())) {
            return Task.forException(new IllegalArgumentException("No review flow for this app"));
        }
        reviewInfo.launched = true;
        lastLaunched = reviewInfo;
        return Task.forResult(null);
    }
}
