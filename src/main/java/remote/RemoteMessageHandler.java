package remote;

import app.prefs.PushPrefs;
import network.ApiClient;
import network.PayloadBuilder;
import network.UrlBuilder;

/**
 * Posts the app's events to the push platform's event endpoint.
 */
public class RemoteMessageHandler {
    private final PushPrefs settings;
    private final ApiClient apiClient;
    private final PayloadBuilder payloadBuilder;
    private final UrlBuilder urlBuilder;

    public RemoteMessageHandler(PushPrefs settings, ApiClient apiClient, PayloadBuilder payloadBuilder, UrlBuilder urlBuilder) {
        this.settings = settings;
        this.apiClient = apiClient;
        this.payloadBuilder = payloadBuilder;
        this.urlBuilder = urlBuilder;
    }

    /**
     * Posts an event.
     *
     * @param eventType the event type, such as "Close"
     * @param label     the event label, may be null
     * @param phash     the payload hash of the message the event belongs to, may be null
     */
    public void track(String eventType, String label, String phash) {
        apiClient.postJson(urlBuilder.buildRegisterEventUrl(settings.getAppKey()),
                payloadBuilder.buildEventPayload(eventType, label, phash), null);
    }
}
