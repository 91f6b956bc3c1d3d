/*
 * Stand-in for the Facebook SDK's AppEventsConstants: the name of the purchase event and
 * the keys of its parameters.
 */
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
    public static final String EVENT_PARAM_ORDER_ID = "fb_order_id";
}
