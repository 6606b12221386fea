package permissions;

import app.di.InterstitialService;
import app.prefs.PushPrefs;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Provides PermissionRequestQueues.
 */
public final class PermissionRequestQueueFactory {

    private PermissionRequestQueueFactory() {
    }

    /** Returns a factory that builds a new PermissionRequestQueue on every get(). */
    public static Factory<PermissionRequestQueue> create(Provider<InterstitialService> interstitialService,
            Provider<PushPrefs> settings) {
        return () -> new PermissionRequestQueue(interstitialService.get(), settings.get());
    }
}
