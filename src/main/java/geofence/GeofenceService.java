package geofence;

import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;

/**
 * The geofence feature: registration, refresh and transition checks. Built only when the SDK's
 * geo flag is on.
 */
public interface GeofenceService {

    /** Told how a refresh ended. */
    interface Callback {
        /** The refresh failed. */
        void onError();

        /** The refresh succeeded. */
        void onSuccess();
    }

    /** Registers the stored geofences again. */
    void restoreRegistration();

    /** Fetches and registers the geofences around the device. */
    void refreshGeofences(Intent intent, Callback callback);

    /**
     * Checks the geofences an event triggered for messages.
     *
     * @return the number of geofences checked
     */
    int checkGeofences(GeofencingEvent event) throws InterruptedException;

    /** Applies a changed geo configuration. */
    void refresh();
}
