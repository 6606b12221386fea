/*
 * Dagger factory for ChannelStatus. create wraps the providers for the compat manager, the push
 * preferences and the channel filter. get reads each provider afresh and passes the values to
 * newInstance, so every get call builds a new ChannelStatus. newInstance can also be called
 * directly when the three dependencies are already at hand.
 */
package app.notifications;

import androidx.core.app.NotificationManagerCompat;

import app.prefs.PushPrefs;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ChannelStatusFactory implements Factory<ChannelStatus> {
  private final Provider<NotificationManagerCompat> compatProvider;

  private final Provider<PushPrefs> settingsProvider;

  private final Provider<ChannelFilter> channelFilterProvider;

  public ChannelStatusFactory(Provider<NotificationManagerCompat> compatProvider,
      Provider<PushPrefs> settingsProvider, Provider<ChannelFilter> channelFilterProvider) {
    this.compatProvider = compatProvider;
    this.settingsProvider = settingsProvider;
    this.channelFilterProvider = channelFilterProvider;
  }

  public static ChannelStatusFactory create(Provider<NotificationManagerCompat> compatProvider,
      Provider<PushPrefs> settingsProvider, Provider<ChannelFilter> channelFilterProvider) {
    return new ChannelStatusFactory(compatProvider, settingsProvider, channelFilterProvider);
  }

  public static ChannelStatus newInstance(NotificationManagerCompat compat, PushPrefs settings,
      ChannelFilter channelFilter) {
    return new ChannelStatus(compat, settings, channelFilter);
  }

  @Override
  public ChannelStatus get() {
    // Provider order matches the ChannelStatus constructor: compat, then settings, then filter.
    return newInstance(compatProvider.get(), settingsProvider.get(), channelFilterProvider.get());
  }
}
