/*
 * Stateless factory held as a lazily created singleton. Both get and newInstance return a new
 * DefaultChannelFilter on every call.
 */
package app.notifications;

import dagger.internal.Factory;

public final class DefaultChannelFilterFactory implements Factory<DefaultChannelFilter> {
  public static DefaultChannelFilterFactory getInstance() {
    return DefaultChannelFilterFactory.InstanceHolder.INSTANCE;
  }

  public static DefaultChannelFilter newInstance() {
    return new DefaultChannelFilter();
  }

  @Override
  public DefaultChannelFilter get() {
    return newInstance();
  }

  private static final class InstanceHolder {
    private static final DefaultChannelFilterFactory INSTANCE = new DefaultChannelFilterFactory();
  }
}
