package app.inject;

import app.notifications.ChannelStatus;
import app.notifications.NotificationEnabledStatus;
import app.notifications.NotificationStatusBase;

/**
 * Resolves the notification status checker for the running API level on every get().
 */
public final class NotificationStatusFactory implements l7.b_2<NotificationStatusBase> {
  private final r7.a_2<NotificationEnabledStatus> compatProvider;

  private final r7.a_2<ChannelStatus> channelProvider;

  public NotificationStatusFactory(r7.a_2<NotificationEnabledStatus> compatProvider,
      r7.a_2<ChannelStatus> channelProvider) {
    this.compatProvider = compatProvider;
    this.channelProvider = channelProvider;
  }

  @Override
  public NotificationStatusBase get() {
    // Converts the providers to the k7.a_2 form the module expects. The module calls get() on only
    // the one chosen for the API level.
    return provideNotificationStatus(l7.a_2.a(compatProvider), l7.a_2.a(channelProvider));
  }

  public static NotificationStatusFactory create(
      r7.a_2<NotificationEnabledStatus> compatProvider,
      r7.a_2<ChannelStatus> channelProvider) {
    return new NotificationStatusFactory(compatProvider, channelProvider);
  }

  public static NotificationStatusBase provideNotificationStatus(
      k7.a_2<NotificationEnabledStatus> compat, k7.a_2<ChannelStatus> channel) {
    return l7.d_2.d(NotificationModule.provideNotificationStatus(compat, channel));
  }
}
