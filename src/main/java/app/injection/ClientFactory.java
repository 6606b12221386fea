package app.injection;

import android.content.Context;

import di.ValueProvider;
import factory.InstanceFactory;
import sdk.core.SdkOptions;
import tracking.Tracker;

/**
 * Reads all three providers on each get, so every call builds a separate ComplianceManager.
 */
public final class ClientFactory implements InstanceFactory<ComplianceManager> {


    private final ValueProvider<Context> contextProvider;
    private final ValueProvider<SdkOptions> configProvider;
    private final ValueProvider<Tracker> trackerProvider;

    public ClientFactory(ValueProvider<Context> contextProvider, ValueProvider<SdkOptions> configProvider, ValueProvider<Tracker> trackerProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.trackerProvider = trackerProvider;

    }

    /**
     * Only stores the providers; nothing is resolved until get.
     */
    public static ClientFactory create(ValueProvider<Context> contextProvider, ValueProvider<SdkOptions> configProvider, ValueProvider<Tracker> trackerProvider) {
        return new ClientFactory(contextProvider, configProvider, trackerProvider);
    }

    /**
     * Builds directly from resolved values and bypasses the providers.
     */
    public static ComplianceManager newInstance(Context context, SdkOptions config, Tracker tracker) {
        return new ComplianceManager(context, config, tracker);
    }

    @Override
    public ComplianceManager get() {
        return newInstance(contextProvider.get(), configProvider.get(), trackerProvider.get());
    }
}
