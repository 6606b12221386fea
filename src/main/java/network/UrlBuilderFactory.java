package network;

import binding.InstanceFactory;
import supply.InstanceProvider;

/**
 * Builds a new UrlBuilder on every get(), taking endpoints from the provider each time.
 */
public final class UrlBuilderFactory implements InstanceFactory<UrlBuilder> {
  private final InstanceProvider<EndpointProvider> endpointsProvider;

  public UrlBuilderFactory(InstanceProvider<EndpointProvider> endpointsProvider) {
    this.endpointsProvider = endpointsProvider;
  }

  public static UrlBuilderFactory create(InstanceProvider<EndpointProvider> endpointsProvider) {
    return new UrlBuilderFactory(endpointsProvider);
  }

  public static UrlBuilder provideUrlBuilder(EndpointProvider endpoints) {
    return new UrlBuilder(endpoints);
  }

  @Override
  public UrlBuilder get() {
    return provideUrlBuilder(endpointsProvider.get());
  }
}
