/*
 * Supplies the platform NotificationManager by taking a Context from the injected provider and
 * passing it to NotificationModule.provideNotificationManager. The static method serves callers
 * that already have a Context.
 */
package app.inject;

import android.app.NotificationManager;
import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class NotificationManagerFactory implements Factory<NotificationManager> {
  private final Provider<Context> contextProvider;

  public NotificationManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationManager get() {
    return provideNotificationManager(contextProvider.get());
  }

  public static NotificationManagerFactory create(Provider<Context> contextProvider) {
    return new NotificationManagerFactory(contextProvider);
  }

  /**
   * Context.getSystemService may return null when the service is unavailable, and that null
   * reaches the caller unchanged.
   */
  public static NotificationManager provideNotificationManager(Context context) {
    // Unlike the other factories here, the result is not passed through Preconditions.checkNotNullFromProvides.
    return NotificationModule.provideNotificationManager(context);
  }
}
