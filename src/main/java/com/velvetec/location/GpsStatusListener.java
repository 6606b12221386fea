package com.velvetec.location;

import android.annotation.TargetApi;
import android.location.GnssStatus;
import android.location.GpsStatus;

/**
 * Follows the GPS engine's state: whether it has a fix, and how long a fix is worth waiting for.
 */
@SuppressWarnings("deprecation")
public class GpsStatusListener implements GpsStatus.Listener {
    /** How long a GPS fix is waited for until the engine has reported a time to first fix. */
    private static final long DEFAULT_LOCATION_AVAILABLE_IN = 20000;

    private volatile boolean gpsFixed = false;
    private volatile long timeToFirstFix = -1;

    @Override
    public void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
            gpsFixed = true;
        } else if (event == GpsStatus.GPS_EVENT_STARTED || event == GpsStatus.GPS_EVENT_STOPPED) {
            gpsFixed = false;
        }
    }

    /**
     * @return the time in ms within which a GPS fix can be expected: the last time to first fix,
     *         or a default until one is known
     */
    public long getLocationAvailableIn() {
        return timeToFirstFix > 0 ? timeToFirstFix : DEFAULT_LOCATION_AVAILABLE_IN;
    }

    /**
     * @return true while the GPS engine has a fix
     */
    public boolean isGpsLocationAvailable() {
        return gpsFixed;
    }

    /**
     * @return this listener as a GNSS status callback, for API 24 on (where apps targeting R and
     *         later can't add a GpsStatus listener)
     */
    @TargetApi(24)
    public GnssStatus.Callback asGnssCallback() {
        return new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                timeToFirstFix = ttffMillis;
                onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }
        };
    }
}
