package app.di;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.PushPrefs;
import logging.Logger;
import network.ApiClient;
import network.PayloadBuilder;
import network.StringResponseCallback;
import network.UrlBuilder;
import placement.Placement;

/**
 * Fetches interstitial content for a placement from the push platform and shows it through the
 * interstitial activity's intent, from the activity in front, keeping the requests not yet answered.
 */
public class InterstitialService {
    private final PushPrefs settings;
    private final ApiClient apiClient;
    private final PayloadBuilder payloadBuilder;
    private final UrlBuilder urlBuilder;
    private final Map<Long, InterstitialRequest> pending = new HashMap<>();
    private Intent intent;
    private long lastSeen;

    public InterstitialService(PushPrefs settings, ApiClient apiClient, PayloadBuilder payloadBuilder, UrlBuilder urlBuilder) {
        this.settings = settings;
        this.apiClient = apiClient;
        this.payloadBuilder = payloadBuilder;
        this.urlBuilder = urlBuilder;
    }

    /** The intent that starts the interstitial activity. */
    public Intent getIntent() {
        return intent;
    }

    /** Sets the intent that starts the interstitial activity. */
    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Makes the given request id the last one seen; content is fetched from there on.
     *
     * @param lastSeen the id of the last interstitial seen
     */
    public void restoreLastSeen(Long lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Fetches the interstitial for the placement and starts the given intent with its content.
     *
     * @param requestId          the request's id
     * @param placement          where the interstitial belongs
     * @param interstitialIntent the intent to start, or null for the service's own intent
     * @param callback           told whether it was displayed
     */
    public void showInterstitial(Long requestId, Placement placement, Intent interstitialIntent, InterstitialCallback callback) {
        final InterstitialRequest request = new InterstitialRequest(requestId, placement,
                interstitialIntent != null ? interstitialIntent : intent, callback);
        pending.put(requestId, request);
        String url = urlBuilder.buildInterstitialUrl(settings.getAppKey(), placement.name(), Long.toString(lastSeen));
        apiClient.postJson(url, payloadBuilder.buildInterstitialPayload(), new StringResponseCallback() {
            @Override
            public void onStringSuccess(String body, int code) {
                try {
                    display(request, new InterstitialMessage(new JSONObject(body)));
                } catch (JSONException e) {
                    fail(request, new InterstitialException("Malformed interstitial: " + e.getMessage()));
                }
            }

            @Override
            public void onNetworkFailure(IOException e) {
                fail(request, e);
            }

            @Override
            public void onHttpError(String body, int code) {
                fail(request, new InterstitialException("Interstitial request failed with HTTP " + code));
            }
        });
    }

    /**
     * Forgets a request.
     *
     * @param requestId the request's id
     */
    public void removeRequest(Long requestId) {
        pending.remove(requestId);
    }

    private void display(InterstitialRequest request, InterstitialMessage message) {
        if (!pending.containsKey(request.getRequestId())) {
            return;
        }
        if (!message.isDisplayable() || message.isIgnoreInterstitial()) {
            fail(request, new InterstitialException("Interstitial is not displayable"));
            return;
        }
        Activity activity = settings.getCurrentActivity();
        if (activity == null) {
            fail(request, new InterstitialException("No activity to show the interstitial from"));
            return;
        }
        boolean closeable = message.getCloseOverride() == null || message.getCloseOverride();
        Intent show = new Intent(request.getInterstitialIntent())
                .putExtra("htmlContent", message.getHtml())
                .putExtra("showClose", closeable)
                .putExtra("isCloseable", closeable)
                .putExtra("pHash", message.getPageHash());
        activity.startActivity(show);
        lastSeen = request.getRequestId();
        settings.setLastSeen(lastSeen);
        request.getCallback().onDisplayed(request);
    }

    private void fail(InterstitialRequest request, Throwable error) {
        Logger.warn("Interstitial not shown: " + error.getMessage());
        request.getCallback().onFailure(request, error);
    }
}
