/*
 * Shared debug logging for trackers: each sent event goes to Timber as a header line, its URL and,
 * when non-null, its parameters.
 */
package app.tracking;

import java.util.Map;

import timber.log.Timber;

public class BaseTracker {
    protected void logSentEvent(String trackerName, String eventName, String url, Map<String, Object> params) {
        Timber.i("\n");
        Timber.i(">>>>>> Send event (" + trackerName + ") name => " + eventName);
        Timber.i("url = %s", url);
        if (params != null) {
            Timber.i(params.toString());
        }
    }
}
