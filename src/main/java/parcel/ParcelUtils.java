package parcel;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;

/**
 * Utility class for reading and writing {@link VersionedParcelable} objects to a Bundle.
 */
public class ParcelUtils {

    /**
     * Get the {@link VersionedParcelable} wrapped in a Parcelable object.
     *
     * @param parcelable Parcelable object to read the data from
     * @return the wrapped {@link VersionedParcelable} object
     * @throws IllegalArgumentException if parcelable is not a {@link ParcelImpl}
     */
    @SuppressWarnings("unchecked")
    public static <T extends VersionedParcelable> T unwrapParcel(Parcelable parcelable) {
        // Only a ParcelImpl carries a versioned parcel; any other Parcelable, and null, ends in
        // IllegalArgumentException.
        if (parcelable instanceof ParcelImpl) {
            return ((ParcelImpl) parcelable).getVersionedParcel();
        }
        throw new IllegalArgumentException("Invalid parcel");
    }

    /**
     * Get {@link VersionedParcelable} object from the collection
     *
     * @param in data collection
     * @param key key of the object
     * @return {@link VersionedParcelable} object, or null if it doesn't exist or can't be read
     */
    @SuppressWarnings("unchecked")
    public static <T extends VersionedParcelable> T readFromBundle(@NonNull Bundle in, @NonNull String
            key) {
        try {
            // The object sits one level down, in a nested Bundle stored under key, matching the
            // layout writeToBundle creates.
            final Bundle fromCollection = in.getParcelable(key);
            if (fromCollection == null) {
                return null;
            }

            // Set the loader before reading the inner entry, so the nested Parcelable is
            // unparceled with this library's class loader.
            fromCollection.setClassLoader(ParcelUtils.class.getClassLoader());
            return (T) unwrapParcel(fromCollection.getParcelable("a"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Insert or update {@link VersionedParcelable} object fields in the collection
     *
     * @param out        out data collection
     * @param key        key to write with
     * @param parcelable object to write
     */
    public static void writeToBundle(@NonNull Bundle out, @NonNull String key,
                                     VersionedParcelable parcelable) {
        // A null object writes nothing, so any existing entry under key stays as it was.
        if (parcelable == null) {
            return;
        }
        final Bundle toCollection = new Bundle();
        // The inner key "a" must match the one readFromBundle reads.
        toCollection.putParcelable("a", wrapParcel(parcelable));
        out.putParcelable(key, toCollection);
    }

    /**
     * Wrap the {@link VersionedParcelable} in a Parcelable instance.
     */
    public static Parcelable wrapParcel(VersionedParcelable parcelable) {
        return new ParcelImpl(parcelable);
    }

    private ParcelUtils() {
    }
}
