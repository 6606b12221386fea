package app.notifications;

import android.app.NotificationChannel;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import app.prefs.PushPrefs;

/**
 * Responsible for returning the state of the user's notification for the notification channel itself, rather than for the app's notification screen.
 */
public class ChannelStatus extends NotificationStatusBase {
    private NotificationManagerCompat compat;
    /**
     * Kept here as well as in the base class, whose copy is private, so the channel id can be
     * read.
     */
    private PushPrefs settings;
    private ChannelFilter channelFilter;

    public ChannelStatus(NotificationManagerCompat compat, PushPrefs settings, ChannelFilter channelFilter) {
        super(settings);
        this.compat = compat;
        this.settings = settings;
        this.channelFilter = channelFilter;
    }

    @NonNull
    @Override
    public NotificationState readStatus() {
        NotificationState.Status sound = NotificationState.Status.UNKNOWN;
        NotificationState.Importance importance = NotificationState.Importance.UNKNOWN;
        boolean accepted = this.compat.areNotificationsEnabled();
        // If no channel matches the configured id, importance and sound stay UNKNOWN and the
        // status follows compat.areNotificationsEnabled() alone.
        NotificationChannel channel = this.compat.getNotificationChannel(this.settings.getNotificationChannelId());
        if (channel != null) {
            importance = NotificationState.Importance.fromInt(channel.getImportance());
            // A channel with importance NONE counts as disabled even when compat.areNotificationsEnabled() is true.
            boolean enabled = accepted && importance != NotificationState.Importance.NONE;
            sound = channel.getSound() != null ? NotificationState.Status.ENABLED : NotificationState.Status.DISABLED;
            // A filter result of true excludes the channel, which reports DISABLED.
            if (enabled && !this.channelFilter.excludes(channel)) {
                accepted = true;
            } else {
                accepted = false;
            }
        }

        NotificationState.Status status = accepted ? NotificationState.Status.ENABLED : NotificationState.Status.DISABLED;
        return (new NotificationState.Builder()).setStatus(status).setImportance(importance).setSound(sound).build();
    }
}
