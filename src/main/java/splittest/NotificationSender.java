package splittest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.PushPrefs;
import core.NotificationContent;
import logging.Logger;
import network.ApiClient;
import network.StringResponseCallback;
import network.UrlBuilder;

/**
 * Reports a local notification of a campaign to the push platform's message analytics and settles
 * its text: a "text" in the answer (the campaign's split-test variant) replaces the given one.
 */
public class NotificationSender {

    /** Told the settled content, or null when there is nothing to show. */
    public interface Callback {
        /** Called once the content is settled. */
        void onContent(NotificationContent content);
    }

    private final PushPrefs settings;
    private final ApiClient apiClient;
    private final UrlBuilder urlBuilder;

    public NotificationSender(PushPrefs settings, ApiClient apiClient, UrlBuilder urlBuilder) {
        this.settings = settings;
        this.apiClient = apiClient;
        this.urlBuilder = urlBuilder;
    }

    /**
     * Settles the content of a local notification; without an answer the given text stays.
     *
     * @param text     the notification's text
     * @param campaign the campaign, may be null
     * @param callback told the content
     */
    public void splitTestNotification(final String text, final String campaign, final Callback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "local_notification");
            payload.put("app_key", settings.getAppKey());
            payload.put("device_id", settings.getDeviceId());
            payload.put("campaign", campaign);
            payload.put("text", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        apiClient.postJson(urlBuilder.getAnalyticsUrl(), payload, new StringResponseCallback() {
            @Override
            public void onStringSuccess(String body, int code) {
                String settled = text;
                try {
                    settled = new JSONObject(body).optString("text", text);
                } catch (JSONException e) {
                    Logger.warn("Split test answer is not JSON: " + body);
                }
                deliver(settled);
            }

            @Override
            public void onNetworkFailure(IOException e) {
                deliver(text);
            }

            @Override
            public void onHttpError(String body, int code) {
                deliver(text);
            }

            private void deliver(String settled) {
                callback.onContent(settled == null || settled.isEmpty() ? null : new NotificationContent(settled, campaign));
            }
        });
    }
}
