/*
 * Callbacks for starting and stopping a geolocation check and for reporting its events.
 */
package app.bridge;

public interface GeoCheckCallback {
    void onStartGeoCheck();
    void onStopGeoCheck();
    void onGeoMessage(String eventType);
}
