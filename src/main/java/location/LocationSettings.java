package location;

import org.json.JSONObject;

/**
 * The geo configuration's location settings. Built only when the SDK's geo flag is on.
 */
public interface LocationSettings {

    /** The geo modes a configuration names by index. */
    enum GeoMode {
        Mode0, Mode1, Mode2
    }

    /** Applies the configuration's location tracking settings. */
    void applyLocationConfig(JSONObject config);

    /** Applies the configuration's geofence settings. */
    void applyGeoConfig(JSONObject config);
}
