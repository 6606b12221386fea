package info;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Provides AppInfo.
 */
public final class AppInfoFactory {

    private AppInfoFactory() {
    }

    /** Returns a factory that builds a new AppInfo on every get(). */
    public static Factory<AppInfo> create(Provider<Context> context) {
        return () -> new AppInfo(context.get());
    }
}
