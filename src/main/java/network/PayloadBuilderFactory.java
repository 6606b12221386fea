/*
 * Dagger factory for PayloadBuilder. It keeps one provider for each dependency. Every get pulls a
 * fresh value from each and passes them to a new builder.
 */
package network;

import app.prefs.PushPrefs;
import dagger.internal.Factory;
import info.AppInfo;
import info.DeviceInfo;
import javax.inject.Provider;

public final class PayloadBuilderFactory implements Factory<PayloadBuilder> {
  private final Provider<PushPrefs> sessionProvider;

  private final Provider<DeviceInfo> deviceProvider;

  private final Provider<AppInfo> appProvider;

  /**
   * The three providers are stored as given; nothing is fetched until get runs.
   */
  public PayloadBuilderFactory(Provider<PushPrefs> sessionProvider,
      Provider<DeviceInfo> deviceProvider, Provider<AppInfo> appProvider) {
    this.sessionProvider = sessionProvider;
    this.deviceProvider = deviceProvider;
    this.appProvider = appProvider;
  }

  public static PayloadBuilderFactory create(Provider<PushPrefs> sessionProvider,
      Provider<DeviceInfo> deviceProvider, Provider<AppInfo> appProvider) {
    return
        new PayloadBuilderFactory(sessionProvider, deviceProvider, appProvider);
  }

  /**
   * Static path for callers that already hold the three dependencies; it bypasses the providers
   * entirely.
   */
  public static PayloadBuilder newPayloadBuilder(PushPrefs sessionInfo, DeviceInfo deviceInfo,
      AppInfo appInfo) {
    return new PayloadBuilder(sessionInfo, deviceInfo, appInfo);
  }

  @Override
  public PayloadBuilder get() {
    // Argument order must match the PayloadBuilder constructor: session prefs, device info, app
    // info. Each call yields a separate builder.
    return newPayloadBuilder(sessionProvider.get(), deviceProvider.get(), appProvider.get());
  }
}
