/*
 * Dagger factory for GroupBlockedChannelFilter. It builds the filter with one
 * NotificationManagerCompat and then injects a second manager into the same field.
 */
package app.notifications;

import androidx.core.app.NotificationManagerCompat;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class GroupBlockedChannelFilterFactory implements Factory<GroupBlockedChannelFilter> {
  private final Provider<NotificationManagerCompat> compatProvider;

  private final Provider<NotificationManagerCompat> managerProvider;

  public GroupBlockedChannelFilterFactory(Provider<NotificationManagerCompat> compatProvider,
      Provider<NotificationManagerCompat> managerProvider) {
    this.compatProvider = compatProvider;
    this.managerProvider = managerProvider;
  }

  public static GroupBlockedChannelFilterFactory create(Provider<NotificationManagerCompat> compatProvider,
      Provider<NotificationManagerCompat> managerProvider) {
    return new GroupBlockedChannelFilterFactory(compatProvider, managerProvider);
  }

  public static GroupBlockedChannelFilter newInstance(NotificationManagerCompat compat) {
    return new GroupBlockedChannelFilter(compat);
  }

  @Override
  public GroupBlockedChannelFilter get() {
    GroupBlockedChannelFilter instance = newInstance(compatProvider.get());
    // Field injection runs after construction and overwrites compat. The filter therefore ends up
    // using managerProvider's manager, not compatProvider's.
    GroupBlockedChannelFilterInjector.injectCompat(instance, managerProvider.get());
    return instance;
  }
}
