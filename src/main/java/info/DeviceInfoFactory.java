package info;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Provides DeviceInfo.
 */
public final class DeviceInfoFactory {

    private DeviceInfoFactory() {
    }

    /** Returns a factory that builds a new DeviceInfo on every get(). */
    public static Factory<DeviceInfo> create(Provider<Context> context) {
        return () -> new DeviceInfo(context.get());
    }
}
