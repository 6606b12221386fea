package channels;

import app.prefs.PushPrefs;
import dagger.internal.Factory;
import network.ApiClient;
import network.UrlBuilder;

import javax.inject.Provider;

/**
 * Provides ChannelSettings.
 */
public final class ChannelSettingsFactory {

    private ChannelSettingsFactory() {
    }

    /** Returns a factory that builds new ChannelSettings on every get(). */
    public static Factory<ChannelSettings> create(Provider<PushPrefs> settings, Provider<ApiClient> apiClient,
            Provider<UrlBuilder> urlBuilder) {
        return () -> new ChannelSettings(settings.get(), apiClient.get(), urlBuilder.get());
    }
}
