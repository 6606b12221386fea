/*
 * Gives dependency injection a Factory whose get() builds a new RemoteMessageHandler from the
 * prefs, API client, payload builder and URL builder providers.
 */
package remote;

import app.prefs.PushPrefs;
import dagger.internal.Factory;
import network.ApiClient;
import network.PayloadBuilder;
import network.UrlBuilder;

import javax.inject.Provider;

/**
 * Provides RemoteMessageHandlers.
 */
public final class RemoteMessageHandlerFactory {

    /**
     * Private, so the class is used only through create().
     */
    private RemoteMessageHandlerFactory() {
    }

    /** Returns a factory that builds a new RemoteMessageHandler on every get(). */
    public static Factory<RemoteMessageHandler> create(Provider<PushPrefs> settings, Provider<ApiClient> apiClient,
            Provider<PayloadBuilder> payloadBuilder, Provider<UrlBuilder> urlBuilder) {
        // The providers are read each time get() runs, not when create() is called.
        return () -> new RemoteMessageHandler(settings.get(), apiClient.get(), payloadBuilder.get(), urlBuilder.get());
    }
}
