/*
 * Gives dependency injection a Factory whose get() builds a fresh NotificationDispatcher from the
 * four providers, so each dispatcher keeps its own session start time and count.
 */
package dispatch;

import app.prefs.PushPrefs;
import dagger.internal.Factory;
import network.ApiClient;
import network.PayloadBuilder;
import network.UrlBuilder;

import javax.inject.Provider;

/**
 * Provides NotificationDispatchers.
 */
public final class NotificationDispatcherFactory {

    /**
     * Private, so the class is used only through create().
     */
    private NotificationDispatcherFactory() {
    }

    /** Returns a factory that builds a new NotificationDispatcher on every get(). */
    public static Factory<NotificationDispatcher> create(Provider<PushPrefs> settings, Provider<ApiClient> apiClient,
            Provider<PayloadBuilder> payloadBuilder, Provider<UrlBuilder> urlBuilder) {
        // The providers are read each time get() runs, not when create() is called.
        return () -> new NotificationDispatcher(settings.get(), apiClient.get(), payloadBuilder.get(), urlBuilder.get());
    }
}
