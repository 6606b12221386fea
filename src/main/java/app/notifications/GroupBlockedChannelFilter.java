package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

/**
 * Channel filter that reports whether the given channel is blocked by the notification channel group that it belongs to.
 */
public class GroupBlockedChannelFilter implements ChannelFilter {
  /**
   * Package-visible so the injector can replace it after construction.
   */
  NotificationManagerCompat compat;

  GroupBlockedChannelFilter(NotificationManagerCompat compat) {
    this.compat = compat;
  }

  @Override
  public boolean excludes(@NonNull NotificationChannel channel) {
    String groupId = channel.getGroup();
    if (groupId == null) {
      return false;
    } else {
      NotificationChannelGroup group = this.compat.getNotificationChannelGroup(groupId);
      if (group == null) {
        return false;
      } else {
        return ChannelGroupUtils.isGroupBlocked(group);
      }
    }
  }
}
