/*
 * Dagger factory that wraps whatever EndpointProvider its provider supplies in a new UrlBuilder on
 * every get call.
 */
package network;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class UrlBuilderFactory implements Factory<UrlBuilder> {
  private final Provider<EndpointProvider> endpointsProvider;

  public UrlBuilderFactory(Provider<EndpointProvider> endpointsProvider) {
    this.endpointsProvider = endpointsProvider;
  }

  public static UrlBuilderFactory create(Provider<EndpointProvider> endpointsProvider) {
    return new UrlBuilderFactory(endpointsProvider);
  }

  public static UrlBuilder provideUrlBuilder(EndpointProvider endpoints) {
    return new UrlBuilder(endpoints);
  }

  @Override
  public UrlBuilder get() {
    // The endpoint set, such as ProductionEndpoints, is decided by the bound provider; this
    // factory does not choose it.
    return provideUrlBuilder(endpointsProvider.get());
  }
}
