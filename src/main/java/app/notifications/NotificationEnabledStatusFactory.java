/*
 * Dagger factory for NotificationEnabledStatus. get reads the compat manager and push preferences
 * from their providers on every call and builds a new instance through newInstance. Callers can
 * also call newInstance directly with ready values.
 */
package app.notifications;

import androidx.core.app.NotificationManagerCompat;

import app.prefs.PushPrefs;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class NotificationEnabledStatusFactory implements Factory<NotificationEnabledStatus> {
  private final Provider<NotificationManagerCompat> compatProvider;

  private final Provider<PushPrefs> settingsProvider;

  public NotificationEnabledStatusFactory(Provider<NotificationManagerCompat> compatProvider,
      Provider<PushPrefs> settingsProvider) {
    this.compatProvider = compatProvider;
    this.settingsProvider = settingsProvider;
  }

  public static NotificationEnabledStatusFactory create(Provider<NotificationManagerCompat> compatProvider,
      Provider<PushPrefs> settingsProvider) {
    return new NotificationEnabledStatusFactory(compatProvider, settingsProvider);
  }

  public static NotificationEnabledStatus newInstance(NotificationManagerCompat compat, PushPrefs settings) {
    return new NotificationEnabledStatus(compat, settings);
  }

  @Override
  public NotificationEnabledStatus get() {
    // The preferences go only to the base class, where readSettings and writeSettings use them;
    // readStatus itself reads only the compat manager.
    return newInstance(compatProvider.get(), settingsProvider.get());
  }
}
