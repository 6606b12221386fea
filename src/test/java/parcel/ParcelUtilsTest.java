/*
 * Writes an IconCompat into a Bundle with ParcelUtils, flattens the Bundle into a Parcel and reads
 * it back, so the icon must come out of real parcel bytes rather than the in-memory Bundle.
 */
package parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import androidx.core.graphics.drawable.IconCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A versioned parcelable written into a Bundle comes back after the Bundle is parcelled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParcelUtilsTest {

    @Test
    public void wrappedObjectSurvivesAParcelRoundTrip() {
        Bundle out = new Bundle();
        ParcelUtils.writeToBundle(out, "icon", IconCompat.createWithContentUri("content://icons/1"));
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        // Rewinds to the start; reading from the write position would find no data.
        parcel.setDataPosition(0);
        Bundle in = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        IconCompat icon = ParcelUtils.readFromBundle(in, "icon");

        assertEquals("content://icons/1", icon.getUri().toString());
        // A key that was never written reads as null.
        assertNull(ParcelUtils.readFromBundle(in, "missing"));
    }
}
