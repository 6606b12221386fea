/*
 * Works through an action intent in a fixed order: check the action, cancel the notification,
 * report the event, open the deep link, then tell the app's callback. Failures in the optional
 * steps are only logged and do not stop later ones.
 */
package app.injection;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import channels.ChannelSettings;
import com.pribelix.android.sdk.internal.content.video_player.FullScreenVideoActivity;
import logging.Logger;
import sdk.core.SdkOptions;

/**
 * Carries out a tapped notification action (extra NOTIFICATION_ACTION "1" or "2"): closes the
 * notification, reports the action's event, opens its deep link (a stream plays full screen) and
 * tells the app's action callback.
 */
public class ComplianceManager {
    private final Context context;
    private final SdkOptions options;
    private final ChannelSettings tracker;

    public ComplianceManager(Context context, SdkOptions options, ChannelSettings tracker) {
        this.context = context;
        this.options = options;
        this.tracker = tracker;
    }

    /**
     * Handles the action the intent carries.
     *
     * @param intent the intent a notification action delivered
     */
    public void handleNotificationAction(Intent intent) {
        String action = intent.getStringExtra("NOTIFICATION_ACTION");
        // A null or any other value stops here, so nothing is cancelled or reported.
        if (!"1".equals(action) && !"2".equals(action)) {
            Logger.warn("Unknown notification action: " + action);
            return;
        }
        int notificationId = intent.getIntExtra("notification_id", -1);
        if (notificationId != -1) {
            NotificationManagerCompat.from(context).cancel(notificationId);
        }
        // Extras are keyed by the action, so action "2" reads ol_event_2, ol_deeplink_url_2 and
        // ol_deeplink_app_2.
        String event = intent.getStringExtra("ol_event_" + action);
        if (event != null) {
            // A malformed event is logged and skipped; it does not stop the deep link or the
            // callback.
            try {
                tracker.track(new JSONObject(event));
            } catch (JSONException e) {
                Logger.error("Malformed notification action event: " + event, e);
            }
        }
        String url = intent.getStringExtra("ol_deeplink_url_" + action);
        if (url != null) {
            open(url, intent.getStringExtra("ol_deeplink_app_" + action), intent);
        }
        if (options.getActionCallback() != null) {
            // parseInt cannot fail here, because action was checked to be "1" or "2".
            options.getActionCallback().onNotificationAction(Integer.parseInt(action), intent);
        }
    }

    private void open(String url, String app, Intent action) {
        Intent open;
        String streamId = action.getStringExtra("ol_stream_id");
        // A stream id sends the URL to the full-screen player. Otherwise a view intent goes to the
        // named app, or to any matching app when no app is named.
        if (streamId != null) {
            open = new Intent(context, FullScreenVideoActivity.class)
                    .putExtra("url", url)
                    .putExtra("ol_stream_id", streamId)
                    .putExtra("p", action.getStringExtra("p"));
        } else {
            open = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app);
        }
        // NEW_TASK is required to start an activity from a context that is not an Activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(open);
        } catch (ActivityNotFoundException e) {
            Logger.error("No activity opens " + url, e);
        }
    }
}
