package com.jalvatro.utils.user;

import android.content.Context;

import com.jalvatro.Constants;
import com.jalvatro.Utils;

import java.util.concurrent.TimeUnit;

public class GeoCheckUtils {

    private static final String TIME_BUFFER_GEO_CHECK =
            "com.resortscasino.pro.TIME_BUFFER_GEO_CHECK";

    public static long getBuffer(Context context) {
        long buffer = Utils.getSharedPreferences(context).getLong(
                TIME_BUFFER_GEO_CHECK,
                Constants.TIME_GAP_FOR_GEO_CHECK);
        return buffer >= 0 ? buffer : Constants.TIME_GAP_FOR_GEO_CHECK;
    }

    public static void saveBuffer(Context context, int seconds){
        Utils.getSharedPreferences(context).edit()
                .putLong(TIME_BUFFER_GEO_CHECK, TimeUnit.SECONDS.toMillis((long) seconds))
                .apply();

    }
}
