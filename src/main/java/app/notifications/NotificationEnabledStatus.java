package app.notifications;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import app.prefs.PushPrefs;

/**
 * Reads whether the user has notifications enabled for the app, without checking the notification channel status.
 */
public class NotificationEnabledStatus extends NotificationStatusBase {
    private NotificationManagerCompat compat;

    public NotificationEnabledStatus(NotificationManagerCompat compat, PushPrefs settings) {
        super(settings);
        this.compat = compat;
    }

    @NonNull
    @Override
    public NotificationState readStatus() {
        // Importance comes from compat.getImportance() through Importance.fromInt.
        NotificationState.Status status = this.compat.areNotificationsEnabled() ? NotificationState.Status.ENABLED : NotificationState.Status.DISABLED;
        NotificationState.Importance importance = NotificationState.Importance.fromInt(this.compat.getImportance());
        // Sound is always UNKNOWN because no channel is read here.
        NotificationState.Status sound = NotificationState.Status.UNKNOWN;
        return new NotificationState.Builder().setStatus(status).setImportance(importance).setSound(sound).build();
    }
}
