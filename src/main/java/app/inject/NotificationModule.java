/*
 * Holds the static provider methods that the factories call. Two of them pick an implementation by
 * Build.VERSION.SDK_INT from a pair of Lazy values, so only the chosen one is built. One returns a
 * feature only when a flag is set. The rest wrap notification services for a Context or build an
 * HTTP client.
 */
package app.inject;

import app.notifications.ChannelFilter;
import app.notifications.ChannelStatus;
import app.notifications.DefaultChannelFilter;
import app.notifications.GroupBlockedChannelFilter;
import app.notifications.NotificationEnabledStatus;
import app.notifications.NotificationStatusBase;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.util.concurrent.TimeUnit;

import geofence.GeofenceService;
import okhttp3.OkHttpClient;
import dagger.Lazy;

/**
 * Abstract with only static methods, so it is never instantiated; callers use the methods
 * directly.
 */
public abstract class NotificationModule {

    // Provides the feature only when it is enabled, otherwise null.
    static GeofenceService provideOptionalFeature(Boolean isEnabled,
                                                  Lazy<GeofenceService> impl) {
        // Unboxing throws NullPointerException if isEnabled is null. When the flag is false,
        // impl.get() is never called, so the service is not built.
        return isEnabled ? impl.get() : null;
    }

    static NotificationStatusBase provideNotificationStatus(Lazy<NotificationEnabledStatus> compat,
                                                            Lazy<ChannelStatus> channel) {
        // N_MR1 is API 25. For example, a device on API 25 gets NotificationEnabledStatus and one
        // on API 26 gets ChannelStatus, because notification channels exist from API 26.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
                ? compat.get()
                : channel.get();
    }

    static ChannelFilter provideChannelFilter(Lazy<DefaultChannelFilter> normal,
                                              Lazy<GroupBlockedChannelFilter> group) {
        // O_MR1 is API 27. API 27 and below get DefaultChannelFilter, while API 28 and above get
        // GroupBlockedChannelFilter.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
                ? normal.get()
                : group.get();
    }

    static NotificationManager provideNotificationManager(Context context) {
        // The cast passes null through when the service is missing.
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static NotificationManagerCompat provideNotificationCompatManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    static OkHttpClient provideOkHttpClient() {
        // Each call builds a new client. It retries on connection failure and uses a 10-second
        // read timeout, while the connect and write timeouts keep OkHttp's defaults.
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }
}
