/*
 * Stand-in for the Play Core library's OnCompleteListener (not served by any registry).
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
