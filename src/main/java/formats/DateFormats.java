package formats;

import android.content.Context;
import android.text.format.DateFormat;

/** Date patterns for the app's log lines. */
public class DateFormats {

    /** @return a date-time pattern in the device's 12- or 24-hour style */
    public static String getPattern(Context context) {
        return DateFormat.is24HourFormat(context) ? "MM/dd/yyyy HH:mm:ss" : "MM/dd/yyyy hh:mm:ss a";
    }
}
