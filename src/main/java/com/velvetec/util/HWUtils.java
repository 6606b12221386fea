package com.velvetec.util;

import android.os.Build;

/**
 * Platform level checks.
 */
public class HWUtils {
    /**
     * @return true on Android 6.0 (API 23) and later
     */
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
