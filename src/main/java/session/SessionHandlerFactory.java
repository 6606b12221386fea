package session;

import app.prefs.PushPrefs;
import dagger.internal.Factory;
import network.ApiClient;
import network.PayloadBuilder;
import network.UrlBuilder;

import javax.inject.Provider;

/**
 * Provides SessionHandlers.
 */
public final class SessionHandlerFactory {

    private SessionHandlerFactory() {
    }

    /** Returns a factory that builds a new SessionHandler on every get(). */
    public static Factory<SessionHandler> create(Provider<PushPrefs> settings, Provider<ApiClient> apiClient,
            Provider<PayloadBuilder> payloadBuilder, Provider<UrlBuilder> urlBuilder) {
        return () -> new SessionHandler(settings.get(), apiClient.get(), payloadBuilder.get(), urlBuilder.get());
    }
}
