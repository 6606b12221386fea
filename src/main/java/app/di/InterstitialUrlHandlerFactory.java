/*
 * Dagger factory for InterstitialUrlHandler. create() wraps a settings provider and a
 * permission-queue provider. Every get() resolves both and hands them to newInstance(), so each
 * call returns a separate handler.
 */
package app.di;

import app.prefs.PushPrefs;

import permissions.PermissionRequestQueue;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new InterstitialUrlHandler from the two providers. Nothing is cached.
 */
public final class InterstitialUrlHandlerFactory implements Factory<InterstitialUrlHandler> {
    private final Provider<PushPrefs> settingsProvider;

    private final Provider<PermissionRequestQueue> permissionServiceProvider;

    public InterstitialUrlHandlerFactory(
            Provider<PushPrefs> settingsProvider,
            Provider<PermissionRequestQueue> permissionServiceProvider) {
        this.settingsProvider = settingsProvider;
        this.permissionServiceProvider = permissionServiceProvider;
    }

    public static InterstitialUrlHandlerFactory create(
            Provider<PushPrefs> settingsProvider,
            Provider<PermissionRequestQueue> permissionServiceProvider) {
        // No provider is read here; resolving them waits until get().
        return new InterstitialUrlHandlerFactory(settingsProvider, permissionServiceProvider);
    }

    /**
     * Arguments follow the constructor order: PushPrefs first, then PermissionRequestQueue.
     */
    public static InterstitialUrlHandler newInstance(PushPrefs settings, PermissionRequestQueue permissionService) {
        // Calls the handler's two-argument constructor directly, for callers that already have the
        // values.
        return new InterstitialUrlHandler(settings, permissionService);
    }

    @Override
    public InterstitialUrlHandler get() {
        // Both providers are read again on each call, settings first.
        return newInstance(
                settingsProvider.get(), permissionServiceProvider.get());
    }
}
