/*
 * Supplies a NotificationManagerCompat by taking a Context from the injected provider and
 * delegating to NotificationModule.provideNotificationCompatManager. The static method lets a
 * caller that already has a Context skip the provider.
 */
package app.inject;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Builds a NotificationManagerCompat from the provided Context on every get(), with nothing cached here.
 */
public final class NotificationCompatManagerFactory implements Factory<NotificationManagerCompat> {
  private final Provider<Context> contextProvider;

  public NotificationCompatManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationManagerCompat get() {
    // The Context is fetched on each get(), so each call can wrap a different Context.
    return provideNotificationCompatManager(contextProvider.get());
  }

  public static NotificationCompatManagerFactory create(Provider<Context> contextProvider) {
    return new NotificationCompatManagerFactory(contextProvider);
  }

  public static NotificationManagerCompat provideNotificationCompatManager(Context context) {
    // Throws NullPointerException if the module returns null instead of handing null to the
    // caller.
    return Preconditions.checkNotNullFromProvides(NotificationModule.provideNotificationCompatManager(context));
  }
}
