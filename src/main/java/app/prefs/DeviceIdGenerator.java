package app.prefs;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Makes the device id the push platform knows this install by.
 */
public final class DeviceIdGenerator {

    private DeviceIdGenerator() {
    }

    /**
     * Derives a name-based UUID from the app key and the device's Android id, so the same app on
     * the same device gets the same id; a random one when the device has no Android id.
     *
     * @param appKey  the app key
     * @param context any context
     * @return the device id
     */
    public static String generate(String appKey, Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            return UUID.randomUUID().toString();
        }
        return UUID.nameUUIDFromBytes((appKey + ":" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
