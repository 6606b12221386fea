package app.notifications;

import org.json.JSONObject;

/**
 * Notification settings as the device registration sends them.
 */
public interface NotificationSettings {
    /**
     * Returns the Android notification settings as JSON.
     *
     * @return the settings
     */
    JSONObject getAndroidSettings();
}
