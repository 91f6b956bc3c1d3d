/*
 * Stand-in for AppsFlyer's AFInAppEventType: the names of AppsFlyer's predefined in-app events.
 */
package com.appsflyer;

public class AFInAppEventType {
    public static final String TUTORIAL_COMPLETION = "af_tutorial_completion";
    public static final String PURCHASE = "af_purchase";
}
