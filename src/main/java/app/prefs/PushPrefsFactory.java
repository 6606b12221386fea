package app.prefs;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new PushPrefs over the provided Context on every get().
 */
public final class PushPrefsFactory implements Factory<PushPrefs> {
    private final Provider<Context> contextProvider;

    public PushPrefsFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    /** Wraps the provider; nothing is read until get(). */
    public static PushPrefsFactory create(Provider<Context> contextProvider) {
        return new PushPrefsFactory(contextProvider);
    }

    @Override
    public PushPrefs get() {
        return new PushPrefs(contextProvider.get());
    }
}
