package com.jalvatro.utils.user;

import android.content.Context;

import com.jalvatro.Utils;

public class AFUtils {

    private static final String PREFS_AF_SUB4 = "com.resortscasino.pro.PREFS_AF_SUB4";
    private static final String PREFS_FIRST_START = "com.resortscasino.pro.PREFS_FIRST_START";
    private static final String PREFS_AF_BTAG_WAS_LOADED = "com.resortscasino.pro.PREFS_AF_BTAG_WAS_LOADED";

    public static String getBtag(Context context) {
        return Utils.getSharedPreferences(context)
                .getString(PREFS_AF_SUB4, null);
    }

    public static void saveBtag(Context context, String btag) {
        Utils.getSharedPreferences(context)
                .edit()
                .putString(PREFS_AF_SUB4, btag)
                .apply();
    }

    public static boolean isFirstStart(Context context) {
        return Utils.getSharedPreferences(context).getBoolean(PREFS_FIRST_START, true);
    }

    public static void saveFirstStart(Context context) {
        Utils.getSharedPreferences(context)
                .edit()
                .putBoolean(PREFS_FIRST_START, false)
                .apply();
    }

    public static boolean isBtagLoaded(Context context) {
        return Utils.getSharedPreferences(context).getBoolean(PREFS_AF_BTAG_WAS_LOADED, false);
    }

    public static void saveBtagLoaded(Context context) {
        Utils.getSharedPreferences(context)
                .edit()
                .putBoolean(PREFS_AF_BTAG_WAS_LOADED, true)
                .apply();
    }
}
