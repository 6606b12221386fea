/*
 * Wraps one private SharedPreferences file that holds identifiers, counters and notification
 * settings, plus a few in-memory fields that last only as long as the instance. The tracking id,
 * device UUID and install date are created and stored on their first read, and the session UUID is
 * created in memory. Some getters also write, so sessionCount and lastNotificationId advance on
 * every read. All writes go through apply, so the in-memory preference values change at once while
 * disk writes are queued.
 */
package app.prefs

import android.app.Activity
import android.content.Context
import android.graphics.Color
import java.util.Date
import java.util.UUID

open class PushPrefs(private val context: Context) {

    /**
     * Every persisted property uses this one file; apply updates the in-memory preferences
     * immediately and writes to disk in the background.
     */
    private val prefs = context.getSharedPreferences("OL_PREFERENCES_KEY", Context.MODE_PRIVATE)

    /**
     * The fields from here through currentActivity live only in memory and start over with each
     * new instance.
     */
    var lastSeen: Long? = null
    open var cachedValue: String = ""
    var locationPending = false
    var registrationPending = false
    var iconCache = -1
    private var currentSessionUuid: String? = null
    private var installDate: Long = 0
    var currentActivity: Activity? = null

    open var currentTrackingId: String
        get() {
            // An empty stored id means none exists yet; newTrackingId then creates and stores one,
            // so later reads return the same value.
            val id = prefs.getString(KEY_TRACKING_ID, "")!!
            return if (id.isNotEmpty()) id else newTrackingId
        }
        set(value) {
            val editor = prefs.edit()
            editor.putString(KEY_TRACKING_ID, value)
            editor.apply()
        }

    open var previousTrackingId: String
        get() {
            return prefs.getString(KEY_PREVIOUS_TRACKING_ID, "")!!
        }
        set(value) {
            val editor = prefs.edit()
            editor.putString(KEY_PREVIOUS_TRACKING_ID, value)
            editor.apply()
        }

    /**
     * Each access generates a new id and overwrites the stored one through the currentTrackingId
     * setter.
     */
    private val newTrackingId: String
        get() {
            val newId = generateTrackingId()
            currentTrackingId = newId
            return newId
        }

    // Clears the session id, the previous tracking id and the pending flags.
    fun reset() {
        // Also empties cachedValue. The current tracking id, the device UUID and the counters stay
        // stored, and the next sessionUuid read creates a fresh session id.
        currentSessionUuid = null
        val editor = prefs.edit()
        editor.remove(KEY_PREVIOUS_TRACKING_ID)
        editor.apply()
        registrationPending = false
        locationPending = false
        cachedValue = ""
    }

    /** The payload hash ("p") of the last opened notification; in memory only. */
    var phash: String = ""

    /** The names the payload builder reads: tracking id, device id, session id, library version and install date. */
    val trackingId: String get() = currentTrackingId
    /**
     * Reading deviceId or lit may create and store a value the first time, so these reads can
     * write.
     */
    val deviceId: String get() = deviceUuid
    val sessionId: String get() = sessionUuid
    val lv: String get() = sdkVersionString
    val lit: Long get() = libraryInstallDate

    val locationPromptDisplayed: Boolean
        get() = prefs.getBoolean(KEY_HAS_LOCATION_PROMPT_BEEN_DISPLAYED, false)

    /**
     * Yields an empty string when no key is stored.
     */
    open var appKey: String
        get() = prefs.getString(KEY_APP_KEY, "") ?: ""
        set(value) {
            val editor = prefs.edit()
            editor.putString(KEY_APP_KEY, value)
            editor.apply()
        }

    open var deviceToken: String
        get() = prefs.getString(KEY_DEVICE_TOKEN, "")!!
        set(value) {
            val editor = prefs.edit()
            editor.putString(KEY_DEVICE_TOKEN, value)
            editor.apply()
        }

    open val deviceUuid: String
        get() {
            // Generated once and then stored. appKey is passed as currently stored, which is an
            // empty string if it has not been set yet.
            val id = prefs.getString(KEY_DEVICE_UUID, "") ?: ""
            if (id.isNotEmpty()) {
                return id
            }
            val uuid = DeviceIdGenerator.generate(appKey, context)
            val editor = prefs.edit()
            editor.putString(KEY_DEVICE_UUID, uuid)
            editor.apply()
            return uuid
        }

    open val sessionUuid: String
        get() {
            // Kept only in memory, so each new instance, and each reset, gets a new UUID.
            if (currentSessionUuid == null) {
                currentSessionUuid = UUID.randomUUID().toString()
            }
            return currentSessionUuid!!
        }

    // Increments the stored session count and returns the new value.
    val sessionCount: Int
        get() {
            // Example: with no stored count the first read returns and stores 1, and the next read
            // returns 2.
            val count = prefs.getInt(KEY_SESSION_COUNT, 0) + 1
            val editor = prefs.edit()
            editor.putInt(KEY_SESSION_COUNT, count)
            editor.apply()
            return count
        }

    // Adds the given length to the stored total and returns the new total.
    fun totalSessionLength(sessionLength: Int): Int {
        // Example: a stored 120 with sessionLength 30 stores and returns 150.
        val total = prefs.getInt(KEY_SESSION_LENGTH, 0) + sessionLength
        val editor = prefs.edit()
        editor.putInt(KEY_SESSION_LENGTH, total)
        editor.apply()
        return total
    }

    /**
     * When a container name is stored, it and the container version are appended, e.g. name cn and
     * version cv give 3.4.0-cn-cv.
     */
    open val sdkVersionString: String
        get() = if (prefs.getString(KEY_CONTAINER_NAME, null) != null) VERSION_STRING + "-" +
            prefs.getString(KEY_CONTAINER_NAME, null) + "-" +
            prefs.getString(KEY_CONTAINER_OL_VERSION, null) else VERSION_STRING

    var iconBackgroundColor: Int
        get() = prefs.getString(KEY_ICON_BACKGROUND_COLOR, null)?.let { Color.parseColor(it) } ?: Color.WHITE
        set(value) {
            // The mask drops alpha before formatting, so 0x80112233 is stored as #112233 and reads
            // back fully opaque.
            val background = String.format("#%06X", 0xFFFFFF and value)
            val editor = prefs.edit()
            editor.putString(KEY_ICON_BACKGROUND_COLOR, background)
            editor.apply()
        }

    fun setRichSyncDate(syncDate: Date) {
        val editor = prefs.edit()
        // Stored as milliseconds since the epoch.
        editor.putLong(KEY_RICH_SYNC_DATE, syncDate.time)
        editor.apply()
    }

    var appIconRes: Int
        get() {
            try {
                // Returns 0 when the key is absent, and also when reading throws, as when a
                // non-int value is stored under the key.
                return prefs.getInt(KEY_ICON_RES, 0)
            } catch (e: Exception) {
                return 0
            }
        }
        set(value) {
            val editor = prefs.edit()
            editor.putInt(KEY_ICON_RES, value)
            editor.apply()
        }

    // Returns the next notification id and stores it; wraps to 0 at Int.MAX_VALUE.
    val lastNotificationId: Int
        /**
         * Synchronized so that concurrent reads on one instance do not both read the same stored
         * id and return the same number.
         */
        @Synchronized
        get() {
            var lastId = 0
            try {
                val lastIdInPrefs = prefs.getInt(KEY_LAST_NOTIFICATION_ID, 0)
                val newId = lastIdInPrefs + 1
                // Example: a stored 41 gives 42, and a stored Int.MAX_VALUE - 1 makes newId
                // Int.MAX_VALUE, so 0 is returned and stored. If reading the stored value throws,
                // 0 is returned.
                lastId = if (newId == Int.MAX_VALUE) 0 else newId
                prefs.edit().putInt(KEY_LAST_NOTIFICATION_ID, lastId).apply()
            } catch (e: Exception) {
            }
            return lastId
        }

    var notificationChannelId: String
        get() {
            var channelId = VAL_CHANNEL_ID
            try {
                // Falls back to the default channel id when nothing is stored or when reading
                // fails.
                channelId = prefs.getString(KEY_CHANNEL_ID, VAL_CHANNEL_ID) ?: VAL_CHANNEL_ID
            } catch (e: Exception) {
            }
            return channelId
        }
        set(value) { prefs.edit().putString(KEY_CHANNEL_ID, value).apply() }

    /**
     * Reads as an empty string when unset, as do the sound and status settings below.
     */
    var notificationImportance: String
        get() = prefs.getString(KEY_NOTIFICATION_SETTING_IMPORTANCE, "")!!
        set(value) { prefs.edit().putString(KEY_NOTIFICATION_SETTING_IMPORTANCE, value).apply() }

    var notificationSound: String
        get() = prefs.getString(KEY_NOTIFICATION_SETTING_SOUND, "")!!
        set(value) { prefs.edit().putString(KEY_NOTIFICATION_SETTING_SOUND, value).apply() }

    var notificationStatus: String
        get() = prefs.getString(KEY_NOTIFICATION_SETTING_STATUS, "")!!
        set(value) { prefs.edit().putString(KEY_NOTIFICATION_SETTING_STATUS, value).apply() }

    // Stored on first use; later calls return the same date.
    val libraryInstallDate: Long
        get() {
            // Zero in the field means not loaded yet, and zero in the file means never stored;
            // only in the second case is the current time recorded.
            if (installDate == 0L) {
                installDate = prefs.getLong(KEY_INSTALL_DATE, 0L)
                if (installDate == 0L) {
                    installDate = System.currentTimeMillis()
                    val editor = prefs.edit()
                    editor.putLong(KEY_INSTALL_DATE, installDate)
                    editor.apply()
                }
            }
            return installDate
        }

    private fun generateTrackingId(): String {
        // Example: the 36-character UUID loses its four dashes, leaving 32 hex digits, then its
        // first four digits, leaving 28 after the @OL@ prefix.
        val tid = UUID.randomUUID().toString().replace("-", "").substring(SUBSTR_START)
        return "@OL@$tid"
    }

    companion object {

        const val KEY_PREVIOUS_TRACKING_ID = "OL_PREVIOUS_TRACKING_ID"

        private const val SUBSTR_START = 4

        private const val KEY_SESSION_COUNT = "OL_SESSION_COUNT"
        private const val KEY_SESSION_LENGTH = "OL_TOTAL_SESSION_LENGTH"
        private const val KEY_APP_KEY = "OL_APP_KEY"
        private const val KEY_DEVICE_TOKEN = "OL_DEVICE_TOKEN"
        const val KEY_DEVICE_UUID = "OL_DEVICE_UUID"
        const val KEY_TRACKING_ID = "OL_TRACKING_ID"
        const val KEY_CONTAINER_NAME = "CONTAINER_NAME"
        private const val KEY_CONTAINER_OL_VERSION = "CONTAINER_OL_SDK_VERSION"
        private const val KEY_LAST_NOTIFICATION_ID = "LAST_NOTIFICATION_ID"
        private const val KEY_HAS_LOCATION_PROMPT_BEEN_DISPLAYED = "HAS_LOCATION_PROMPT_BEEN_DISPLAYED"
        private const val KEY_INSTALL_DATE = "OL_LIBRARY_INSTALL_DATE"
        private const val KEY_CHANNEL_ID = "OL_NOTIFICATION_CHANNEL_ID"
        private const val VAL_CHANNEL_ID = "ol_notifications_channel"
        private const val KEY_NOTIFICATION_SETTING_STATUS = "OL_NOTIFICATION_SETTING_STATUS_KEY"
        private const val KEY_NOTIFICATION_SETTING_SOUND = "OL_NOTIFICATION_SETTING_SOUND_KEY"
        private const val KEY_NOTIFICATION_SETTING_IMPORTANCE = "OL_NOTIFICATION_SETTING_IMPORTANCE_KEY"
        private const val KEY_RICH_SYNC_DATE = "OL_RICH_SYNC_DATE"
        private const val KEY_ICON_BACKGROUND_COLOR = "OL_APP_ICON_BACKGROUND_COLOR_SKEY"
        private const val VERSION_STRING = "3.4.0"
        private const val KEY_ICON_RES = "OL_APP_ICON_KEY"
    }
}
