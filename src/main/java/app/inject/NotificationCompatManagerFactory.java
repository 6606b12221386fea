package app.inject;

import android.content.Context;

import androidx.core.app.d1_2;

/**
 * Builds a d1_2 from the provided Context on every get(), with nothing cached here.
 */
public final class NotificationCompatManagerFactory implements l7.b_2<d1_2> {
  private final r7.a_2<Context> contextProvider;

  public NotificationCompatManagerFactory(r7.a_2<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public d1_2 get() {
    return provideNotificationCompatManager(contextProvider.get());
  }

  public static NotificationCompatManagerFactory create(r7.a_2<Context> contextProvider) {
    return new NotificationCompatManagerFactory(contextProvider);
  }

  public static d1_2 provideNotificationCompatManager(Context context) {
    return l7.d_2.d(NotificationModule.provideNotificationCompatManager(context));
  }
}
