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

import androidx.core.app.d1_2;

import java.util.concurrent.TimeUnit;

import feature.OptionalFeature;
import feature.OptionalFeatureImpl;
import okhttp3.OkHttpClient;

/**
 * Provider methods. Each factory class in this package delegates to one of them.
 */
public abstract class NotificationModule {

    // Provides the feature only when it is enabled, otherwise null.
    static OptionalFeature provideOptionalFeature(Boolean isEnabled,
                                                  k7.a_2<OptionalFeatureImpl> impl) {
        // impl.get() runs only when enabled, so a disabled feature is never constructed. A null
        // isEnabled throws on unboxing.
        return isEnabled ? impl.get() : null;
    }

    static NotificationStatusBase provideNotificationStatus(k7.a_2<NotificationEnabledStatus> compat,
                                                            k7.a_2<ChannelStatus> channel) {
        // Up to API 25 the compat enabled check is used. From API 26, where notification channels
        // exist, channel status is used.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
                ? compat.get()
                : channel.get();
    }

    static ChannelFilter provideChannelFilter(k7.a_2<DefaultChannelFilter> normal,
                                              k7.a_2<GroupBlockedChannelFilter> group) {
        // The group-aware filter is used only from API 28, where channel groups can be blocked.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
                ? normal.get()
                : group.get();
    }

    static NotificationManager provideNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static d1_2 provideNotificationCompatManager(Context context) {
        return d1_2.d(context);
    }

    static OkHttpClient provideOkHttpClient() {
        // Retries failed connections and gives up on a read after 10 seconds.
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }
}
