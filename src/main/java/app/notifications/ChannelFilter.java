package app.notifications;

import android.app.NotificationChannel;

import androidx.annotation.NonNull;

/**
 * Decides whether a notification channel should be filtered out of the device's notification channel status.
 */
public interface ChannelFilter {
  /**
   * Implementations should return whether or not the given notification channel should be filtered out and excluded from the current device's
   * notification status.
   * @param channel - the notification channel to be reviewed
   * @return boolean - true if the notification channel should be excluded/filtered from the status result
   */
  boolean excludes(@NonNull NotificationChannel channel);
}
