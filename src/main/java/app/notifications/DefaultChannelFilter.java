package app.notifications;

import android.app.NotificationChannel;

import androidx.annotation.NonNull;

public class DefaultChannelFilter implements ChannelFilter {
    public DefaultChannelFilter() {
    }

    @Override
    public boolean excludes(@NonNull NotificationChannel channel) {
        // Never excludes a channel, so the status rests on areNotificationsEnabled() and importance alone.
        return false;
    }
}
