/*
 * Dagger factory for LocalNotificationDisplayer. create stores seven providers, one for each
 * constructor dependency. get reads every provider afresh on each call and hands the values to
 * newInstance. newInstance forwards them unchanged to the constructor, so each get builds a new
 * displayer.
 */
package app.notifications;

import android.app.NotificationManager;
import android.content.Context;

import app.prefs.PushPrefs;
import network.ApiClient;
import display.DefaultTitleProvider;
import display.PendingIntentFactory;
import sdk.core.SdkOptions;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class LocalNotificationDisplayerFactory implements Factory<LocalNotificationDisplayer> {
  private final Provider<Context> contextProvider;

  private final Provider<PushPrefs> settingsProvider;

  /**
   * Supplies the ApiClient that the displayer uses to fetch big-picture images.
   */
  private final Provider<ApiClient> imageLoaderProvider;

  /**
   * The displayer checks this manager for null before posting, so a null from the provider leads
   * to a logged warning rather than a crash.
   */
  private final Provider<NotificationManager> notificationManagerProvider;

  /**
   * Supplies the factory that builds the tap content intent; the action button intents are built
   * separately with TaskStackBuilder.
   */
  private final Provider<PendingIntentFactory> pendingIntentFactoryProvider;

  /**
   * Supplies the options whose interstitial activity class is the default notification target.
   */
  private final Provider<SdkOptions> sdkOptionsProvider;

  /**
   * A Provider of DefaultTitleProvider. Its value supplies the fallback title when a notification
   * has no message content.
   */
  private final Provider<DefaultTitleProvider> defaultTitleProvider;

  public LocalNotificationDisplayerFactory(Provider<Context> contextProvider,
      Provider<PushPrefs> settingsProvider, Provider<ApiClient> imageLoaderProvider,
      Provider<NotificationManager> notificationManagerProvider,
      Provider<PendingIntentFactory> pendingIntentFactoryProvider,
      Provider<SdkOptions> sdkOptionsProvider,
      Provider<DefaultTitleProvider> defaultTitleProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.notificationManagerProvider = notificationManagerProvider;
    this.pendingIntentFactoryProvider = pendingIntentFactoryProvider;
    this.sdkOptionsProvider = sdkOptionsProvider;
    this.defaultTitleProvider = defaultTitleProvider;
  }

  public static LocalNotificationDisplayerFactory create(Provider<Context> contextProvider,
      Provider<PushPrefs> settingsProvider, Provider<ApiClient> imageLoaderProvider,
      Provider<NotificationManager> notificationManagerProvider,
      Provider<PendingIntentFactory> pendingIntentFactoryProvider,
      Provider<SdkOptions> sdkOptionsProvider,
      Provider<DefaultTitleProvider> defaultTitleProvider) {
    return new LocalNotificationDisplayerFactory(contextProvider, settingsProvider, imageLoaderProvider, notificationManagerProvider, pendingIntentFactoryProvider, sdkOptionsProvider, defaultTitleProvider);
  }

  public static LocalNotificationDisplayer newInstance(Context context, PushPrefs settings,
      ApiClient imageLoader, NotificationManager notificationManager,
      PendingIntentFactory pendingIntentFactory, SdkOptions sdkOptions,
      DefaultTitleProvider defaultTitleProvider) {
    return new LocalNotificationDisplayer(context, settings, imageLoader, notificationManager, pendingIntentFactory, sdkOptions, defaultTitleProvider);
  }

  @Override
  public LocalNotificationDisplayer get() {
    // Argument order follows the constructor: context, settings, image loader, manager, pending
    // intent factory, options, then title provider.
    return newInstance(contextProvider.get(), settingsProvider.get(), imageLoaderProvider.get(), notificationManagerProvider.get(), pendingIntentFactoryProvider.get(), sdkOptionsProvider.get(), defaultTitleProvider.get());
  }
}
