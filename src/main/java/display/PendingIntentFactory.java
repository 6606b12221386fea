package display;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Makes the PendingIntents that open an activity when a notification is tapped.
 */
public class PendingIntentFactory {

    /**
     * Returns a PendingIntent that starts the intent's activity.
     *
     * @param context     the context
     * @param requestCode the request code
     * @param intent      the intent
     * @param flags       PendingIntent flags
     * @return the PendingIntent
     */
    public PendingIntent create(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
