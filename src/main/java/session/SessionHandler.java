package session;

import android.content.Intent;

import app.prefs.PushPrefs;
import logging.Logger;
import network.ApiClient;
import network.PayloadBuilder;
import network.UrlBuilder;

/**
 * Keeps the user's tracking id and the payload hash of an opened notification, and reports both
 * to the push platform.
 */
public class SessionHandler {
    private final PushPrefs settings;
    private final ApiClient apiClient;
    private final PayloadBuilder payloadBuilder;
    private final UrlBuilder urlBuilder;

    public SessionHandler(PushPrefs settings, ApiClient apiClient, PayloadBuilder payloadBuilder, UrlBuilder urlBuilder) {
        this.settings = settings;
        this.apiClient = apiClient;
        this.payloadBuilder = payloadBuilder;
        this.urlBuilder = urlBuilder;
    }

    /**
     * Makes the given id the current tracking id, keeping the one before as the previous id, and
     * posts it. An unchanged id is not posted again.
     *
     * @param trackingId the new tracking id
     */
    public void updateTrackingId(String trackingId) {
        String current = settings.getCurrentTrackingId();
        if (current.equals(trackingId)) {
            return;
        }
        settings.setPreviousTrackingId(current);
        settings.setCurrentTrackingId(trackingId);
        Logger.info("Tracking id updated to " + trackingId);
        apiClient.postJson(urlBuilder.getTrackingIdUrl(), payloadBuilder.buildSessionPayload(settings.getPhash(), 0, 0), null);
    }

    /**
     * Records an app open from a notification: the intent's "p" extra becomes the session's
     * payload hash and the open is posted as a session.
     *
     * @param intent the intent that reached the app
     */
    public void handleIntent(Intent intent) {
        String phash = intent.getStringExtra("p");
        if (phash == null || phash.isEmpty()) {
            return;
        }
        settings.setPhash(phash);
        apiClient.postJson(urlBuilder.getSessionUrl(), payloadBuilder.buildSessionPayload(phash, 0, 0), null);
    }
}
