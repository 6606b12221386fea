/*
 * Copies string pairs from JSON text or a map into a new Bundle. Both methods return an empty
 * Bundle for null input, and jsonToBundle also does so for empty text.
 */
package app.notifications;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BundleUtils {
    @NonNull
    public static Bundle jsonToBundle(String jsonText) {
        Bundle ret = new Bundle();
        if (jsonText != null && jsonText.length() > 0) {
            try {
                JSONObject json = new JSONObject(jsonText);

                String key;
                // The put sits in the loop's update clause, so it runs after the body has read the
                // next key. getString coerces non-string JSON values to text.
                for (Iterator<String> iter = json.keys(); iter.hasNext(); ret.putString(key, json.getString(key))) {
                    key = iter.next();
                }
            } catch (JSONException e) {
                // malformed JSON is passed on to the caller unchecked
                throw BundleUtils.<RuntimeException>sneakyThrow(e);
            }
        }

        return ret;
    }

    @NonNull
    public static Bundle mapToBundle(Map<String, String> map) {
        Bundle ret = new Bundle();
        // A null map yields an empty Bundle, and null values in the map are stored as null
        // strings.
        if (map != null) {
            Iterator<String> keys = map.keySet().iterator();

            while(keys.hasNext()) {
                String key = keys.next();
                ret.putString(key, map.get(key));
            }
        }

        return ret;
    }

    /**
     * Rethrows any Throwable as unchecked, because the cast to T is erased. It never returns; the
     * return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
