package network;

import app.prefs.PushPrefs;
import binding.InstanceFactory;
import info.AppInfo;
import info.DeviceInfo;
import supply.InstanceProvider;

/**
 * Builds a new PayloadBuilder on every get(), taking fresh session, device and app info from the
 * providers each time.
 */
public final class PayloadBuilderFactory implements InstanceFactory<PayloadBuilder> {
  private final InstanceProvider<PushPrefs> sessionProvider;

  private final InstanceProvider<DeviceInfo> deviceProvider;

  private final InstanceProvider<AppInfo> appProvider;

  public PayloadBuilderFactory(InstanceProvider<PushPrefs> sessionProvider,
      InstanceProvider<DeviceInfo> deviceProvider, InstanceProvider<AppInfo> appProvider) {
    this.sessionProvider = sessionProvider;
    this.deviceProvider = deviceProvider;
    this.appProvider = appProvider;
  }

  public static PayloadBuilderFactory create(InstanceProvider<PushPrefs> sessionProvider,
      InstanceProvider<DeviceInfo> deviceProvider, InstanceProvider<AppInfo> appProvider) {
    return
        new PayloadBuilderFactory(sessionProvider, deviceProvider, appProvider);
  }

  /**
   * Builds the PayloadBuilder directly from the given instances, without going through the
   * providers.
   */
  public static PayloadBuilder newPayloadBuilder(PushPrefs sessionInfo, DeviceInfo deviceInfo,
      AppInfo appInfo) {
    return new PayloadBuilder(sessionInfo, deviceInfo, appInfo);
  }

  @Override
  public PayloadBuilder get() {
    return newPayloadBuilder(sessionProvider.get(), deviceProvider.get(), appProvider.get());
  }
}
