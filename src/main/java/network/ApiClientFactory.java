/*
 * Dagger factory that turns the OkHttpClient from its provider into a new ApiClient on every get
 * call.
 */
package network;

import dagger.internal.Factory;
import okhttp3.OkHttpClient;
import javax.inject.Provider;

public final class ApiClientFactory implements Factory<ApiClient> {
  private final Provider<OkHttpClient> clientProvider;

  public ApiClientFactory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  public static ApiClientFactory create(Provider<OkHttpClient> clientProvider) {
    return new ApiClientFactory(clientProvider);
  }

  public static ApiClient provideApiClient(OkHttpClient client) {
    return new ApiClient(client);
  }

  @Override
  public ApiClient get() {
    // Nothing is cached; each call asks the provider again and wraps the result.
    return provideApiClient(clientProvider.get());
  }
}
