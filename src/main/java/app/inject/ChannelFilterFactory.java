/*
 * Supplies the notification ChannelFilter chosen by NotificationModule.provideChannelFilter. get()
 * feeds both candidate providers into the static method, which passes them to the module and
 * rejects a null result. The static method also serves callers that already hold Lazy values.
 */
package app.inject;

import app.notifications.ChannelFilter;
import app.notifications.DefaultChannelFilter;
import app.notifications.GroupBlockedChannelFilter;
import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ChannelFilterFactory implements Factory<ChannelFilter> {
  private final Provider<DefaultChannelFilter> defaultProvider;

  private final Provider<GroupBlockedChannelFilter> groupProvider;

  public ChannelFilterFactory(Provider<DefaultChannelFilter> defaultProvider,
      Provider<GroupBlockedChannelFilter> groupProvider) {
    this.defaultProvider = defaultProvider;
    this.groupProvider = groupProvider;
  }

  /**
   * Fresh Lazy wrappers are made on every get(), so DoubleCheck caching lasts only for this one
   * call and does not carry across calls.
   */
  @Override
  public ChannelFilter get() {
    // Converts the providers to the Lazy form the module expects. The module calls get() on only
    // the one chosen for the API level.
    return provideChannelFilter(DoubleCheck.lazy(defaultProvider), DoubleCheck.lazy(groupProvider));
  }

  /**
   * Returns a new factory on each call; no instance is shared.
   */
  public static ChannelFilterFactory create(
      Provider<DefaultChannelFilter> defaultProvider,
      Provider<GroupBlockedChannelFilter> groupProvider) {
    return new ChannelFilterFactory(defaultProvider, groupProvider);
  }

  public static ChannelFilter provideChannelFilter(
      Lazy<DefaultChannelFilter> normal, Lazy<GroupBlockedChannelFilter> group) {
    // checkNotNullFromProvides throws NullPointerException if the module returns null. For
    // example, on API 27 the default filter's provider is used, and on API 28 the group filter's
    // provider is used.
    return Preconditions.checkNotNullFromProvides(NotificationModule.provideChannelFilter(normal, group));
  }
}
