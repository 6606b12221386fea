/*
 * Dagger factory for RegistrationHandler. create() wraps five providers. Each get() resolves all
 * of them and calls the constructor, so every call yields a separate handler; no instance is
 * cached.
 */
package app.notifications;

import app.prefs.PushPrefs;
import dagger.internal.Factory;
import network.ApiClient;
import network.PayloadBuilder;
import network.UrlBuilder;

import javax.inject.Provider;

/**
 * Builds a new RegistrationHandler on every get().
 */
public final class RegistrationHandlerFactory implements Factory<RegistrationHandler> {
    private final Provider<PushPrefs> settingsProvider;
    private final Provider<ApiClient> apiClientProvider;
    private final Provider<UrlBuilder> urlBuilderProvider;
    private final Provider<PayloadBuilder> payloadBuilderProvider;
    /**
     * Supplies the status store whose live and last-registered settings the handler compares.
     */
    private final Provider<NotificationStatusBase> statusProvider;

    /**
     * The fields keep the constructor's parameter order, which get() repeats.
     */
    public RegistrationHandlerFactory(Provider<PushPrefs> settingsProvider, Provider<ApiClient> apiClientProvider,
            Provider<UrlBuilder> urlBuilderProvider, Provider<PayloadBuilder> payloadBuilderProvider,
            Provider<NotificationStatusBase> statusProvider) {
        this.settingsProvider = settingsProvider;
        this.apiClientProvider = apiClientProvider;
        this.urlBuilderProvider = urlBuilderProvider;
        this.payloadBuilderProvider = payloadBuilderProvider;
        this.statusProvider = statusProvider;
    }

    /** Wraps the providers; nothing is read until get(). */
    public static RegistrationHandlerFactory create(Provider<PushPrefs> settingsProvider,
            Provider<ApiClient> apiClientProvider, Provider<UrlBuilder> urlBuilderProvider,
            Provider<PayloadBuilder> payloadBuilderProvider, Provider<NotificationStatusBase> statusProvider) {
        return new RegistrationHandlerFactory(settingsProvider, apiClientProvider, urlBuilderProvider,
                payloadBuilderProvider, statusProvider);
    }

    @Override
    public RegistrationHandler get() {
        // Arguments follow the handler's constructor: settings, API client, URL builder, payload
        // builder, status store. Unlike InterstitialService, the URL builder comes before the
        // payload builder. There is no newInstance() here, so get() calls the constructor itself.
        return new RegistrationHandler(settingsProvider.get(), apiClientProvider.get(), urlBuilderProvider.get(),
                payloadBuilderProvider.get(), statusProvider.get());
    }
}
