package network;

import binding.InstanceFactory;
import okhttp3.OkHttpClient;
import supply.InstanceProvider;

/**
 * Builds a new ApiClient on every get(), taking a client from the provider each time.
 */
public final class ApiClientFactory implements InstanceFactory<ApiClient> {
  private final InstanceProvider<OkHttpClient> clientProvider;

  public ApiClientFactory(InstanceProvider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  public static ApiClientFactory create(InstanceProvider<OkHttpClient> clientProvider) {
    return new ApiClientFactory(clientProvider);
  }

  public static ApiClient provideApiClient(OkHttpClient client) {
    return new ApiClient(client);
  }

  @Override
  public ApiClient get() {
    return provideApiClient(clientProvider.get());
  }
}
