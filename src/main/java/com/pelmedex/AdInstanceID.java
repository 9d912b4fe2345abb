/*
 * Keeps a fixed app key and three slot IDs for each of the TT and QQ ad networks as string
 * constants and hands them out through static getters. Nothing assigns them at run time, so every
 * caller sees the same values, and changing an ID means editing its field.
 */
package com.pelmedex;

public class AdInstanceID {
    static private final String TT_KEY = "5100001";
    static private final String TT_SPLASH = "887100001";
    static private final String TT_BANNER = "945100001";
    static private final String TT_INT = "945100002";
    static private final String QQ_KEY = "1100000001";
    static private final String QQ_SPLASH = "1000000000000001";
    static private final String QQ_BANNER = "2000000000000001";
    static private final String QQ_INT = "3000000000000001";

    public static String getTTKey() {
        return TT_KEY;
    }

    public static String getTTSplash() {
        return TT_SPLASH;
    }

    public static String getTTBanner() {
        return TT_BANNER;
    }

    public static String getTTInt() {
        return TT_INT;
    }

    public static String getQQKey() {
        return QQ_KEY;
    }

    public static String getQQSplash() {
        return QQ_SPLASH;
    }

    public static String getQQBanner() {
        return QQ_BANNER;
    }

    public static String getQQInt() {
        return QQ_INT;
    }
}
