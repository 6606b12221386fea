/*
 * Supplies OkHttpClient instances through NotificationModule.provideOkHttpClient and rejects a
 * null result.
 */
package app.inject;

import okhttp3.OkHttpClient;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class OkHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideOkHttpClient();
  }

  /**
   * Always returns the single shared factory from InstanceHolder, but get() still builds a new
   * client on each call.
   */
  public static OkHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideOkHttpClient() {
    return Preconditions.checkNotNullFromProvides(NotificationModule.provideOkHttpClient());
  }

  /**
   * The holder class is initialised on first use, which by Java's class initialisation rules
   * creates INSTANCE once and safely across threads.
   */
  private static final class InstanceHolder {
    private static final OkHttpClientFactory INSTANCE = new OkHttpClientFactory();
  }
}
