package config;

import app.prefs.PushPrefs;
import dagger.internal.Factory;
import network.ApiClient;
import network.UrlBuilder;

import javax.inject.Provider;

/**
 * Provides ConfigServices.
 */
public final class ConfigServiceFactory {

    private ConfigServiceFactory() {
    }

    /** Returns a factory that builds a new ConfigService on every get(). */
    public static Factory<ConfigService> create(Provider<PushPrefs> settings, Provider<ApiClient> apiClient,
            Provider<UrlBuilder> urlBuilder) {
        return () -> new ConfigService(settings.get(), apiClient.get(), urlBuilder.get());
    }
}
