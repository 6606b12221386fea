/*
 * Dagger factory for InterstitialService. create() stores four providers. Each get() reads every
 * provider once and passes the values to newInstance(), which calls the constructor. No instance
 * is kept, so each get() yields a separate service with its own pending-request map and last-seen
 * id.
 */
package app.di;

import app.prefs.PushPrefs;

import network.ApiClient;
import network.PayloadBuilder;
import network.UrlBuilder;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new InterstitialService. Nothing is cached or scoped here.
 */
public final class InterstitialServiceFactory implements Factory<InterstitialService> {
    /**
     * Read once per get(); whether it hands back a shared or a new value is up to the provider.
     */
    private final Provider<PushPrefs> settingsProvider;

    private final Provider<ApiClient> apiClientProvider;

    private final Provider<PayloadBuilder> payloadBuilderProvider;

    private final Provider<UrlBuilder> urlBuilderProvider;

    public InterstitialServiceFactory(
            Provider<PushPrefs> settingsProvider,
            Provider<ApiClient> apiClientProvider,
            Provider<PayloadBuilder> payloadBuilderProvider,
            Provider<UrlBuilder> urlBuilderProvider) {
        this.settingsProvider = settingsProvider;
        this.apiClientProvider = apiClientProvider;
        this.payloadBuilderProvider = payloadBuilderProvider;
        this.urlBuilderProvider = urlBuilderProvider;
    }

    /**
     * Only wraps the providers. None is called until get().
     */
    public static InterstitialServiceFactory create(
            Provider<PushPrefs> settingsProvider,
            Provider<ApiClient> apiClientProvider,
            Provider<PayloadBuilder> payloadBuilderProvider,
            Provider<UrlBuilder> urlBuilderProvider) {
        return new InterstitialServiceFactory(settingsProvider, apiClientProvider, payloadBuilderProvider, urlBuilderProvider);
    }

    /**
     * Argument order must match the constructor: PushPrefs, ApiClient, PayloadBuilder, UrlBuilder.
     * This ApiClient is network.ApiClient, not app.bridge.ApiClient.
     */
    public static InterstitialService newInstance(
            PushPrefs settings, ApiClient apiClient, PayloadBuilder payloadBuilder, UrlBuilder urlBuilder) {
        // Unlike get(), this needs no providers, so callers that already hold resolved values can
        // build a service directly.
        return new InterstitialService(settings, apiClient, payloadBuilder, urlBuilder);
    }

    @Override
    public InterstitialService get() {
        // Providers are resolved in constructor order: settings, API client, payload builder, URL
        // builder.
        return newInstance(
                settingsProvider.get(), apiClientProvider.get(), payloadBuilderProvider.get(), urlBuilderProvider.get());
    }
}
