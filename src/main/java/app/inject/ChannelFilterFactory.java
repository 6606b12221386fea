package app.inject;

import app.notifications.ChannelFilter;
import app.notifications.DefaultChannelFilter;
import app.notifications.GroupBlockedChannelFilter;

/**
 * Resolves the channel filter anew on every get().
 */
public final class ChannelFilterFactory implements l7.b_2<ChannelFilter> {
  private final r7.a_2<DefaultChannelFilter> defaultProvider;

  private final r7.a_2<GroupBlockedChannelFilter> groupProvider;

  public ChannelFilterFactory(r7.a_2<DefaultChannelFilter> defaultProvider,
      r7.a_2<GroupBlockedChannelFilter> groupProvider) {
    this.defaultProvider = defaultProvider;
    this.groupProvider = groupProvider;
  }

  @Override
  public ChannelFilter get() {
    // Converts the providers to the k7.a_2 form the module expects. The module calls get() on only
    // the one chosen for the API level.
    return provideChannelFilter(l7.a_2.a(defaultProvider), l7.a_2.a(groupProvider));
  }

  public static ChannelFilterFactory create(
      r7.a_2<DefaultChannelFilter> defaultProvider,
      r7.a_2<GroupBlockedChannelFilter> groupProvider) {
    return new ChannelFilterFactory(defaultProvider, groupProvider);
  }

  public static ChannelFilter provideChannelFilter(
      k7.a_2<DefaultChannelFilter> normal, k7.a_2<GroupBlockedChannelFilter> group) {
    return l7.d_2.d(NotificationModule.provideChannelFilter(normal, group));
  }
}
