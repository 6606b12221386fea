package app.notifications;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * The user's notification settings for the app: on or off, importance and sound.
 */
public final class NotificationState implements NotificationSettings {

    /** On, off or not known. */
    public enum Status {
        ENABLED, DISABLED, UNKNOWN;

        /** Parses a stored name; anything else is UNKNOWN. */
        public static Status fromString(String value) {
            for (Status status : values()) {
                if (status.name().equals(value)) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /** The importance levels of NotificationManager. */
    public enum Importance {
        UNKNOWN, NONE, MIN, LOW, DEFAULT, HIGH, MAX;

        /** Maps a NotificationManager importance (0 none .. 5 max); other values are UNKNOWN. */
        public static Importance fromInt(int importance) {
            return importance >= 0 && importance <= 5 ? values()[importance + 1] : UNKNOWN;
        }

        /** Parses a stored name; anything else is UNKNOWN. */
        public static Importance fromString(String value) {
            for (Importance importance : values()) {
                if (importance.name().equals(value)) {
                    return importance;
                }
            }
            return UNKNOWN;
        }
    }

    private final Status status;
    private final Importance importance;
    private final Status sound;

    private NotificationState(Builder builder) {
        this.status = builder.status;
        this.importance = builder.importance;
        this.sound = builder.sound;
    }

    /** Whether notifications are on. */
    @NonNull
    public Status getStatus() {
        return status;
    }

    /** The channel's or app's importance. */
    @NonNull
    public Importance getImportance() {
        return importance;
    }

    /** Whether notifications make a sound. */
    @NonNull
    public Status getSound() {
        return sound;
    }

    @Override
    public JSONObject getAndroidSettings() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status.toString());
            json.put("importance", importance.toString());
            json.put("sound", sound.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NotificationState)) {
            return false;
        }
        NotificationState state = (NotificationState) other;
        return status == state.status && importance == state.importance && sound == state.sound;
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, importance, sound);
    }

    /** Builds a state; unset parts are UNKNOWN. */
    public static final class Builder {
        private Status status = Status.UNKNOWN;
        private Importance importance = Importance.UNKNOWN;
        private Status sound = Status.UNKNOWN;

        /** Sets whether notifications are on. */
        public Builder setStatus(Status status) {
            this.status = status;
            return this;
        }

        /** Sets the importance. */
        public Builder setImportance(Importance importance) {
            this.importance = importance;
            return this;
        }

        /** Sets whether notifications make a sound. */
        public Builder setSound(Status sound) {
            this.sound = sound;
            return this;
        }

        /** Builds the state. */
        public NotificationState build() {
            return new NotificationState(this);
        }
    }
}
