package com.dravorio.sdk.deeplink;

/**
 * The deep link data that opened the game (JSON), for the game to read; null or empty while none
 * has arrived.
 */
public class DeepLinkWrapper {

    public static String mData;
}
