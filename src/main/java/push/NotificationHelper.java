/*
 * Builds and posts notifications for push messages, and builds the intents that open the main
 * activity or view a message's URL. One shared instance is reached through getInstance.
 * showNotification registers the channel on API 26 and later, fills a compat builder from the
 * message, and posts it under a random id below 1000; that same number is the request code of the
 * fallback content intent. The create*Intent methods put the message's URL and payload id into
 * extras for the activity that receives them.
 */
package push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.jalvatro.MainActivity;
import com.resortscasino.pro.R;

import kotlin.random.RandomKt;

public class NotificationHelper {
    /**
     * The JVM initialises INSTANCE only when getInstance first touches this holder, and class
     * initialisation runs once even if several threads call getInstance together.
     */
    private static class InstanceHolder {
        private static final NotificationHelper INSTANCE = new NotificationHelper();
    }
    private Context getAppContext(Context context) {
        return context.getApplicationContext();
    }

    /**
     * Uses the package manager's label for this package; if the package info cannot be found, it
     * falls back to a string resource so the notification still gets a title.
     */
    private String getAppName(Context context) {
        Context appContext = getAppContext(context);
        PackageManager packageManager = appContext.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            applicationInfo = null;
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : appContext.getString(R.string.notification_unknown_app_title));
    }

    @NonNull
    private Intent createMainIntent(Context context, PushMessage pushMessage) {
        Intent intent = new Intent(context, MainActivity.class);

        intent.putExtra("com.resortscasino.proPUSH_URL", pushMessage.getUrl());
        intent.putExtra("com.resortscasino.proPUSH_INTENT", true);
        intent.putExtra("p", pushMessage.getPayloadId());

        return intent;
    }

    private PendingIntent createContentIntent(Context context, Bundle bundle, int requestCode) {
        final Context appContext = getAppContext(context);
        final Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);

        // NEW_TASK together with CLEAR_TASK starts the activity in a fresh task, finishing
        // whatever that task already held.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (bundle != null) intent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT lets a new call with the same request code replace the extras of the
        // matching pending intent; FLAG_IMMUTABLE is added only from API 23, where the flag first
        // exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getActivity(appContext, requestCode, intent, flags);
    }

    public static NotificationHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A non-null pendingIntent becomes the tap action; otherwise one is built from bundle. If
     * pushMessage is null, the content text stays unset and the title falls back to the app name.
     */
    public void showNotification(Context context, Bundle bundle, PushMessage pushMessage, PendingIntent pendingIntent) {
        getAppContext(context);
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Seeded with the current time, this value in [0, 1000) is both the notification id and
        // the request code of the fallback intent, so two posts that draw the same number replace
        // each other's notification.
        int smallRandom = RandomKt.Random(System.currentTimeMillis()).nextInt(1000);
        String channelId = context.getString(R.string.notification_channel_id);
        String channelName = context.getString(R.string.notification_channel_name);
        String channelDescription = context.getString(R.string.notification_channel_description);
        // Notification channels exist only from API 26. Calling createNotificationChannel again
        // with the same id does not add a second channel, so this can run on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // BigTextStyle lets long message text expand, auto-cancel removes the notification when it
        // is tapped, and the channel id ties it to the channel created above, which governs
        // importance on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext()).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)).setSmallIcon(2131230979).setStyle(new NotificationCompat.BigTextStyle()).setAutoCancel(true).setSound(defaultUri).setChannelId(channelId);
        if (pushMessage != null) {
            builder.setContentText(pushMessage.getMessage());
        }
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        } else {
            builder.setContentIntent(createContentIntent(context, bundle, smallRandom));
        }
        // The message title wins when present; a message without a title, or no message at all,
        // gets the app label instead.
        if (pushMessage != null && pushMessage.getTitle() != null) {
            builder.setContentTitle(pushMessage.getTitle());
        } else {
            builder.setContentTitle(getAppName(context));
        }
        notificationManager.notify(smallRandom, builder.build());
    }

    @NonNull
    public Intent createIntent(Context context, PushMessage pushMessage) {
        return createMainIntent(context, pushMessage);
    }

    @NonNull
    public Intent createNewTaskIntent(Context context, PushMessage pushMessage) {
        Intent intent = createMainIntent(context, pushMessage);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @NonNull
    public Intent createViewIntent(PushMessage pushMessage) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("p", pushMessage.getPayloadId());
        intent.setData(Uri.parse(pushMessage.getUrl()));
        return intent;
    }
}
