package app.notifications;

import androidx.annotation.Nullable;

import java.io.IOException;

import org.json.JSONObject;

import app.prefs.PushPrefs;
import callbacks.DeviceTokenCallback;
import logging.Logger;
import network.ApiClient;
import network.PayloadBuilder;
import network.StringResponseCallback;
import network.UrlBuilder;

/**
 * Registers the device (its token and notification settings) with the push platform, and tells
 * whether the notification settings changed since the last registration.
 */
public class RegistrationHandler {
    private final PushPrefs settings;
    private final ApiClient apiClient;
    private final UrlBuilder urlBuilder;
    private final PayloadBuilder payloadBuilder;
    private final NotificationStatusBase notificationStatus;

    public RegistrationHandler(PushPrefs settings, ApiClient apiClient, UrlBuilder urlBuilder,
                               PayloadBuilder payloadBuilder, NotificationStatusBase notificationStatus) {
        this.settings = settings;
        this.apiClient = apiClient;
        this.urlBuilder = urlBuilder;
        this.payloadBuilder = payloadBuilder;
        this.notificationStatus = notificationStatus;
    }

    /**
     * Saves the device token and registers the device with it.
     *
     * @param deviceToken the push token
     * @param callback    told the result, may be null
     */
    public void registerDeviceToken(String deviceToken, @Nullable DeviceTokenCallback callback) {
        settings.setDeviceToken(deviceToken);
        registerDevice(callback);
    }

    /**
     * Posts the register payload to the device endpoint; on success the notification settings
     * sent are kept as the last registered ones.
     *
     * @param callback told the result, may be null
     */
    public void registerDevice(@Nullable final DeviceTokenCallback callback) {
        final NotificationState state = notificationStatus.readStatus();
        JSONObject payload = payloadBuilder.buildRegisterPayload(settings.getDeviceToken(), state);
        apiClient.postJson(urlBuilder.getDeviceUrl(), payload, new StringResponseCallback() {
            @Override
            public void onStringSuccess(String string, int code) {
                notificationStatus.writeSettings(state);
                Logger.info("Device registered.");
                if (callback != null) callback.onComplete(true);
            }

            @Override
            public void onNetworkFailure(IOException e) {
                if (callback != null) callback.onComplete(false);
            }

            @Override
            public void onHttpError(String body, int code) {
                if (callback != null) callback.onComplete(false);
            }
        });
    }

    /**
     * Tells whether the live notification settings differ from the last registered ones.
     *
     * @return true when they changed
     */
    public boolean haveSettingsChanged() {
        return !notificationStatus.readStatus().equals(notificationStatus.readSettings());
    }
}
