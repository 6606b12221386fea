package app.di;

import app.prefs.PushPrefs;

import permissions.PermissionRequestQueue;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new InterstitialUrlHandler from the two providers. Nothing is cached.
 */
public final class InterstitialUrlHandlerFactory implements Factory<InterstitialUrlHandler> {
    private final Provider<PushPrefs> contextProvider;

    private final Provider<PermissionRequestQueue> networkProvider;

    public InterstitialUrlHandlerFactory(
            Provider<PushPrefs> contextProvider,
            Provider<PermissionRequestQueue> networkProvider) {
        this.contextProvider = contextProvider;
        this.networkProvider = networkProvider;
    }

    public static InterstitialUrlHandlerFactory create(
            Provider<PushPrefs> contextProvider,
            Provider<PermissionRequestQueue> networkProvider) {
        return new InterstitialUrlHandlerFactory(contextProvider, networkProvider);
    }

    /**
     * Arguments follow the constructor order: PushPrefs first, then PermissionRequestQueue.
     */
    public static InterstitialUrlHandler newInstance(PushPrefs context, PermissionRequestQueue network) {
        return new InterstitialUrlHandler(context, network);
    }

    @Override
    public InterstitialUrlHandler get() {
        return newInstance(
                contextProvider.get(), networkProvider.get());
    }
}
