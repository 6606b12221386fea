package prefs;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

/** Stores the geo-check buffer the backend sends: the time taken off each check's time to live. */
public class GeoBufferPrefs {

    private static final String TIME_BUFFER_GEO_CHECK =
            "com.resortscasino.pro.TIME_BUFFER_GEO_CHECK";
    /** The fixed gap the app used before the backend sent a buffer, in ms. */
    private static final long TIME_GAP_FOR_GEO_CHECK = 150000L;

    /** @return the stored buffer in ms, or the fixed gap when none (or a negative one) is stored */
    public static long getBuffer(Context context) {
        long buffer = PreferenceManager.getDefaultSharedPreferences(context).getLong(
                TIME_BUFFER_GEO_CHECK,
                TIME_GAP_FOR_GEO_CHECK);
        return buffer >= 0 ? buffer : TIME_GAP_FOR_GEO_CHECK;
    }

    /** @param seconds the buffer the backend sent, in seconds */
    public static void saveBuffer(Context context, int seconds){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(TIME_BUFFER_GEO_CHECK, TimeUnit.SECONDS.toMillis(seconds))
                .apply();

    }
}
