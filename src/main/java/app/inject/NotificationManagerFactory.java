package app.inject;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Looks up the system NotificationManager from the provided Context on every get().
 */
public final class NotificationManagerFactory implements l7.b_2<NotificationManager> {
  private final r7.a_2<Context> contextProvider;

  public NotificationManagerFactory(r7.a_2<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationManager get() {
    return provideNotificationManager(contextProvider.get());
  }

  public static NotificationManagerFactory create(r7.a_2<Context> contextProvider) {
    return new NotificationManagerFactory(contextProvider);
  }

  public static NotificationManager provideNotificationManager(Context context) {
    // Unlike the other factories here, the result is not passed through l7.d_2.d.
    return NotificationModule.provideNotificationManager(context);
  }
}
