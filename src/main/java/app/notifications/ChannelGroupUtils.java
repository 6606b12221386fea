/*
 * Static wrapper around NotificationChannelGroup.isBlocked, used by the channel group filter.
 */
package app.notifications;

import android.app.NotificationChannelGroup;

public final class ChannelGroupUtils {
    public ChannelGroupUtils() {
    }

    public static boolean isGroupBlocked(NotificationChannelGroup group) {
        return group.isBlocked();
    }
}
