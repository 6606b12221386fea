/*
 * Base for notification status readers. Subclasses read the live state in readStatus, while
 * readSettings and writeSettings store and restore a NotificationState in PushPrefs as three
 * strings.
 */
package app.notifications;

import androidx.annotation.NonNull;

import app.prefs.PushPrefs;

public abstract class NotificationStatusBase {
	private PushPrefs settings;

	public NotificationStatusBase(PushPrefs settings) {
		this.settings = settings;
	}

	@NonNull
	public abstract NotificationState readStatus();

	@NonNull
	public NotificationState readSettings() {
		return new NotificationState.Builder()
				.setStatus(NotificationState.Status.fromString(settings.getNotificationStatus()))
				.setSound(NotificationState.Status.fromString(settings.getNotificationSound()))
				.setImportance(NotificationState.Importance.fromString(settings.getNotificationImportance()))
				.build();
	}

	/**
	 * Each part is written through toString. A null status, sound or importance therefore throws
	 * NullPointerException, leaving any earlier parts already written.
	 */
	public void writeSettings(@NonNull NotificationState notificationState) {
		settings.setNotificationStatus(notificationState.getStatus().toString());
		settings.setNotificationSound(notificationState.getSound().toString());
		settings.setNotificationImportance(notificationState.getImportance().toString());
	}
}
