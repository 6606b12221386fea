package app.inject;

import okhttp3.OkHttpClient;

public final class OkHttpClientFactory implements l7.b_2<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideOkHttpClient();
  }

  /**
   * The factory holds no state, so one shared instance is returned. Each get() still builds a new
   * client.
   */
  public static OkHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideOkHttpClient() {
    return l7.d_2.d(NotificationModule.provideOkHttpClient());
  }

  private static final class InstanceHolder {
    private static final OkHttpClientFactory INSTANCE = new OkHttpClientFactory();
  }
}
