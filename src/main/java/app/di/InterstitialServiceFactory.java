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
    private final Provider<PushPrefs> contextProvider;

    private final Provider<ApiClient> configProvider;

    private final Provider<PayloadBuilder> networkProvider;

    private final Provider<UrlBuilder> sessionProvider;

    public InterstitialServiceFactory(
            Provider<PushPrefs> contextProvider,
            Provider<ApiClient> configProvider,
            Provider<PayloadBuilder> networkProvider,
            Provider<UrlBuilder> sessionProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.networkProvider = networkProvider;
        this.sessionProvider = sessionProvider;
    }

    /**
     * Only wraps the providers. None is called until get().
     */
    public static InterstitialServiceFactory create(
            Provider<PushPrefs> contextProvider,
            Provider<ApiClient> configProvider,
            Provider<PayloadBuilder> networkProvider,
            Provider<UrlBuilder> sessionProvider) {
        return new InterstitialServiceFactory(contextProvider, configProvider, networkProvider, sessionProvider);
    }

    /**
     * Argument order must match the constructor: PushPrefs, ApiClient, PayloadBuilder, UrlBuilder.
     * This ApiClient is network.ApiClient, not app.bridge.ApiClient.
     */
    public static InterstitialService newInstance(
            PushPrefs context, ApiClient config, PayloadBuilder network, UrlBuilder session) {
        return new InterstitialService(context, config, network, session);
    }

    @Override
    public InterstitialService get() {
        return newInstance(
                contextProvider.get(), configProvider.get(), networkProvider.get(), sessionProvider.get());
    }
}
