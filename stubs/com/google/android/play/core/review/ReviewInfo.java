/*
 * Stand-in for the Play Core review library's ReviewInfo: the ticket for one review flow of one
 * package.
 */
package com.google.android.play.core.review;

public class ReviewInfo {

    final String packageName;
    boolean launched;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }

    public boolean isLaunched() {
        return launched;
    }
}
