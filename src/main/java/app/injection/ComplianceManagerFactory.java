package app.injection;

import android.content.Context;

import javax.inject.Provider;
import dagger.internal.Factory;
import sdk.core.SdkOptions;
import channels.ChannelSettings;

/**
 * Reads all three providers on each get, so every call builds a separate ComplianceManager.
 */
public final class ComplianceManagerFactory implements Factory<ComplianceManager> {


    private final Provider<Context> contextProvider;
    private final Provider<SdkOptions> configProvider;
    private final Provider<ChannelSettings> trackerProvider;

    public ComplianceManagerFactory(Provider<Context> contextProvider, Provider<SdkOptions> configProvider, Provider<ChannelSettings> trackerProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.trackerProvider = trackerProvider;

    }

    /**
     * Only stores the providers; nothing is resolved until get.
     */
    public static ComplianceManagerFactory create(Provider<Context> contextProvider, Provider<SdkOptions> configProvider, Provider<ChannelSettings> trackerProvider) {
        return new ComplianceManagerFactory(contextProvider, configProvider, trackerProvider);
    }

    /**
     * Builds directly from resolved values and bypasses the providers.
     */
    public static ComplianceManager newInstance(Context context, SdkOptions config, ChannelSettings tracker) {
        return new ComplianceManager(context, config, tracker);
    }

    @Override
    public ComplianceManager get() {
        return newInstance(contextProvider.get(), configProvider.get(), trackerProvider.get());
    }
}
