package dispatch;

import android.os.SystemClock;

import app.prefs.PushPrefs;
import network.ApiClient;
import network.PayloadBuilder;
import network.UrlBuilder;

/**
 * Reports app sessions: a session start when the app comes to the foreground, and the session
 * end, with its length and the average length, when it goes to the background.
 */
public class NotificationDispatcher {
    private final PushPrefs settings;
    private final ApiClient apiClient;
    private final PayloadBuilder payloadBuilder;
    private final UrlBuilder urlBuilder;
    private long startedAt;
    private int sessionCount;

    public NotificationDispatcher(PushPrefs settings, ApiClient apiClient, PayloadBuilder payloadBuilder, UrlBuilder urlBuilder) {
        this.settings = settings;
        this.apiClient = apiClient;
        this.payloadBuilder = payloadBuilder;
        this.urlBuilder = urlBuilder;
    }

    /**
     * Counts a new session and posts its start.
     */
    public void onAppStarted() {
        startedAt = SystemClock.elapsedRealtime();
        sessionCount = settings.getSessionCount();
        apiClient.postJson(urlBuilder.getSessionUrl(), payloadBuilder.buildSessionPayload(settings.getPhash(), 0, 0), null);
    }

    /**
     * Posts the end of the session with its length in seconds and the average over all sessions.
     */
    public void onAppStopped() {
        int length = (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000);
        int total = settings.totalSessionLength(length);
        int average = total / Math.max(sessionCount, 1);
        apiClient.postJson(urlBuilder.getSessionEndUrl(), payloadBuilder.buildSessionPayload(settings.getPhash(), length, average), null);
    }
}
