package geo;

import android.content.Context;

import prefs.GeoBufferPrefs;

/** Timings of the geolocation re-checks. */
public class GeoTimings {

    /** @return how long a new geolocation takes to become due again: the stored geo-check buffer, in ms */
    public static long getRecheckDelay(Context context) {
        return GeoBufferPrefs.getBuffer(context);
    }
}
