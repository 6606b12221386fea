/*
 * Writes the package-private compat field of an existing filter, replacing whatever the
 * constructor stored.
 */
package app.notifications;

import androidx.core.app.NotificationManagerCompat;

public final class GroupBlockedChannelFilterInjector {
  public static void injectCompat(GroupBlockedChannelFilter instance, NotificationManagerCompat compat) {
    instance.compat = compat;
  }
}
