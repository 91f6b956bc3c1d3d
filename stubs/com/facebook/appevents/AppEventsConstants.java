/*
 * Stand-in for the Facebook SDK's AppEventsConstants: the name of the purchase event.
 */
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
}
