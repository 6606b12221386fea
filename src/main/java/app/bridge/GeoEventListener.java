/*
 * Receives geolocation events either as typed messages or as numeric error codes.
 */
package app.bridge;

public interface GeoEventListener {
    void onMessage(String type, String message);
    void onErrorCode(int errorCode, String description);
}
