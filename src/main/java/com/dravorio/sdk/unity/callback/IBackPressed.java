/*
 * Single-method callback, registered with BackPressedUtil, answering a back press with a boolean.
 */
package com.dravorio.sdk.unity.callback;

public interface IBackPressed {
	boolean onBackPressed();
}
