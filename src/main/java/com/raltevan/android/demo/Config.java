/*
 * Holds the mutable static login app and channel ids; Init in MainActivity passes the gift-version
 * pair to the raffles SDK.
 */
package com.raltevan.android.demo;

public final class Config {
    public static String QQLoginAppId = "YOUR_QQ_LOGIN_APP_ID";

    public static String QQLoginChannelId = "6630002";

    public static String GiftVersionLoginAppId = "YOUR_GIFT_VERSION_LOGIN_APP_ID";

    public static String GiftVersionChannelId = "6630002";
    
}
