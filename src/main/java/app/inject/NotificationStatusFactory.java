/*
 * Supplies the NotificationStatusBase chosen by NotificationModule.provideNotificationStatus.
 * get() feeds the compat and channel providers into the static method, which passes them to the
 * module and rejects a null result. The static method also serves callers that already hold Lazy
 * values.
 */
package app.inject;

import app.notifications.ChannelStatus;
import app.notifications.NotificationEnabledStatus;
import app.notifications.NotificationStatusBase;
import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class NotificationStatusFactory implements Factory<NotificationStatusBase> {
  private final Provider<NotificationEnabledStatus> compatProvider;

  private final Provider<ChannelStatus> channelProvider;

  public NotificationStatusFactory(Provider<NotificationEnabledStatus> compatProvider,
      Provider<ChannelStatus> channelProvider) {
    this.compatProvider = compatProvider;
    this.channelProvider = channelProvider;
  }

  /**
   * Fresh Lazy wrappers are made on every get(), so DoubleCheck caching lasts only for this one
   * call.
   */
  @Override
  public NotificationStatusBase get() {
    // Converts the providers to the Lazy form the module expects. The module calls get() on only
    // the one chosen for the API level.
    return provideNotificationStatus(DoubleCheck.lazy(compatProvider), DoubleCheck.lazy(channelProvider));
  }

  /**
   * Returns a new factory on each call; no instance is shared.
   */
  public static NotificationStatusFactory create(
      Provider<NotificationEnabledStatus> compatProvider,
      Provider<ChannelStatus> channelProvider) {
    return new NotificationStatusFactory(compatProvider, channelProvider);
  }

  public static NotificationStatusBase provideNotificationStatus(
      Lazy<NotificationEnabledStatus> compat, Lazy<ChannelStatus> channel) {
    // Throws NullPointerException on a null result. For example, API 25 uses the compat provider
    // and API 26 uses the channel provider.
    return Preconditions.checkNotNullFromProvides(NotificationModule.provideNotificationStatus(compat, channel));
  }
}
