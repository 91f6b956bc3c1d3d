/*
 * Stand-in for the Play Core review library's ReviewManagerFactory (not served by any registry).
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager(context.getApplicationContext());
    }
}
