package channels;

import org.json.JSONObject;

import app.prefs.PushPrefs;
import network.ApiClient;
import network.UrlBuilder;

/**
 * Reports what the user did with a message (the event JSON a notification action carries) to the
 * push platform's message analytics.
 */
public class ChannelSettings {
    private final PushPrefs settings;
    private final ApiClient apiClient;
    private final UrlBuilder urlBuilder;

    public ChannelSettings(PushPrefs settings, ApiClient apiClient, UrlBuilder urlBuilder) {
        this.settings = settings;
        this.apiClient = apiClient;
        this.urlBuilder = urlBuilder;
    }

    /**
     * Posts a message event, tagged with the app key and device id.
     *
     * @param event the event JSON
     * @throws org.json.JSONException when the tags cannot be added
     */
    public void track(JSONObject event) throws org.json.JSONException {
        event.put("app_key", settings.getAppKey());
        event.put("device_id", settings.getDeviceId());
        apiClient.postJson(urlBuilder.getAnalyticsUrl(), event, null);
    }
}
