package config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.PushPrefs;
import network.ApiClient;
import network.JsonResponseCallback;
import network.UrlBuilder;

/**
 * Fetches the app's configuration from the push platform, once, when the first listener is added,
 * and tells every listener how the fetch ended.
 */
public class ConfigService {

    /** How the configuration fetch ended. */
    public enum ConfigStatus {
        LOADED, ERROR
    }

    /** The parts of the configuration, by their key in the configuration JSON. */
    public enum ConfigType {
        GEO("geo");

        private final String key;

        ConfigType(String key) {
            this.key = key;
        }
    }

    /** Told how the configuration fetch ended. */
    public interface StatusListener {
        /** Called once the fetch has ended. */
        void onStatus(ConfigStatus status);
    }

    private final PushPrefs settings;
    private final ApiClient apiClient;
    private final UrlBuilder urlBuilder;
    private final List<StatusListener> listeners = new ArrayList<>();
    private JSONObject config;
    private ConfigStatus status;
    private boolean requested;

    public ConfigService(PushPrefs settings, ApiClient apiClient, UrlBuilder urlBuilder) {
        this.settings = settings;
        this.apiClient = apiClient;
        this.urlBuilder = urlBuilder;
    }

    /**
     * Adds a listener; it is told at once when the fetch has already ended. The first listener
     * starts the fetch.
     *
     * @param listener the listener
     */
    public void addStatusListener(StatusListener listener) {
        listeners.add(listener);
        if (status != null) {
            listener.onStatus(status);
        } else if (!requested) {
            requested = true;
            fetch();
        }
    }

    /** Tells whether the configuration holds the given part. */
    public boolean hasConfig(ConfigType type) {
        return config != null && config.has(type.key);
    }

    /** Returns the given part of the configuration, or null. */
    public JSONObject getConfig(ConfigType type) {
        return config == null ? null : config.optJSONObject(type.key);
    }

    private void fetch() {
        String url = urlBuilder.getConfigUrl() + "/" + settings.getAppKey();
        apiClient.get(url, null, new JsonResponseCallback() {
            @Override
            public void onJsonSuccess(JSONObject json) {
                config = json;
                finish(ConfigStatus.LOADED);
            }

            @Override
            public void onJsonError(JSONException e) {
                finish(ConfigStatus.ERROR);
            }

            @Override
            public void onNetworkFailure(IOException e) {
                finish(ConfigStatus.ERROR);
            }

            @Override
            public void onHttpError(String body, int code) {
                finish(ConfigStatus.ERROR);
            }
        });
    }

    private void finish(ConfigStatus status) {
        this.status = status;
        for (StatusListener listener : new ArrayList<>(listeners)) {
            listener.onStatus(status);
        }
    }
}
