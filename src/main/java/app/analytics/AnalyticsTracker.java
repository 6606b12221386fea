package app.analytics;

import android.content.Context;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;

import timber.log.Timber;

/** Records the site pages the player moves between, as Sentry navigation breadcrumbs. */
public class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    private String lastUrl;

    /** @return the process-wide tracker */
    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** Records a move from the last tracked page to the given URL. */
    public synchronized void trackUrl(Context context, String url) {
        Timber.d("Page: %s", url);
        Sentry.addBreadcrumb(Breadcrumb.navigation(lastUrl == null ? "" : lastUrl, url));
        lastUrl = url;
    }
}
