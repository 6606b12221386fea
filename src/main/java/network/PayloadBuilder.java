/*
 * Builds the JSON request bodies for segment, interstitial, register, event and session calls. It
 * draws on stored session prefs, device info and app info. Shared helpers append nested device
 * data, and session ids plus install time. Error handling differs by builder. @SneakyThrows
 * builders let JSONException escape unchecked. Register and event return null on JSONException.
 * The session builder returns a partly filled object.
 */
package network;

import app.notifications.NotificationSettings;
import app.prefs.PushPrefs;

import android.content.pm.PackageManager;

import info.AppInfo;
import info.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class PayloadBuilder {

    private PushPrefs sessionInfo;
    private DeviceInfo deviceInfo;
    private AppInfo appInfo;

    public PayloadBuilder(PushPrefs sessionInfo, DeviceInfo deviceInfo, AppInfo appInfo) {
        this.sessionInfo = sessionInfo;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
    }

    @SneakyThrows
    private void addDeviceData(JSONObject object) {
        JSONObject deviceData = new JSONObject();
        deviceData.put("platform", deviceInfo.getPlatform());
        deviceData.put("timezone", deviceInfo.getTimezone());
        deviceData.put("language", deviceInfo.getLanguage());
        object.put("deviceData", deviceData);
    }

    /**
     * Appends lv, sid and the install time under acit as a decimal string. The inner catch handles
     * NameNotFoundException from the install-time lookup. In that case the ids already added stay
     * and acit is left out. The outer catch takes a JSONException thrown sneakily from
     * addSessionIds. In both cases nothing escapes and the caller's payload is still used.
     */
    private void addSessionDetails(JSONObject json) {
        try {
            try {
                addSessionIds(json);
                json.put("acit", Long.toString(deviceInfo.getAppInstallTime()));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug(e.toString());
            }
        } catch (JSONException e) {
            Logger.debug(e.toString());
        }
    }

    @SneakyThrows
    private void addSessionIds(JSONObject object) {
        object.put("lv", sessionInfo.getLv());
        object.put("sid", sessionInfo.getSessionId());
    }

    @SneakyThrows
    public JSONObject buildSegmentPayload(String segmentId, int state) {
        JSONObject object = new JSONObject();
        object.put("getContent", true);
        JSONObject geoRegion = new JSONObject();
        geoRegion.put("segmentId", segmentId);
        // state 1 maps to enter; every other value, such as 0 or 2, maps to exit.
        geoRegion.put("status", (state == 1) ? "enter" : "exit");
        object.put("geoRegion", geoRegion);
        addDeviceData(object);
        return object;
    }

    /**
     * The map exists so putTimezone can fill it. It ends up holding only the timezone, and unlike
     * the segment payload no deviceData is attached.
     */
    @SneakyThrows
    public JSONObject buildInterstitialPayload() {
        JSONObject object = new JSONObject();
        object.put("getContent", true);
        Map<Object, Object> map = new HashMap<Object, Object>();
        putTimezone(map);
        object.put("interstitial", new JSONObject(map));
        return object;
    }

    /**
     * Returns null if any put throws JSONException, so callers must handle null. Calls equals on
     * the previous tracking id and reads settings, so both must be non-null.
     */
    public JSONObject buildRegisterPayload(String deviceToken, NotificationSettings settings) {
        try {
            JSONObject json = new JSONObject();
            json.put("platform", deviceInfo.getPlatform());
            json.put("appkey", sessionInfo.getAppKey());
            json.put("devicetoken", deviceToken);
            json.put("trackingid", sessionInfo.getTrackingId());
            String prevTrackingId = sessionInfo.getPreviousTrackingId();
            // An empty previous id means there is none, so the key is left out instead of being
            // sent empty.
            if (!prevTrackingId.equals("")) {
                json.put("prev_tracking_id", prevTrackingId);
            }
            json.put("type", "register");
            json.put("phash", sessionInfo.getPhash());
            json.put("device_id", sessionInfo.getDeviceId());
            JSONObject notificationSettings = new JSONObject();
            notificationSettings.put("android", settings.getAndroidSettings());
            // The dot is part of one flat key name, not a nested path.
            json.put("notification_settings.v2", notificationSettings);
            // Appended last. Failures inside are logged and swallowed, so they never turn this
            // result into null.
            addSessionDetails(json);

            return json;
        } catch (JSONException e) {}
        return null;
    }

    /**
     * Follows the same null-on-JSONException rule as buildRegisterPayload. It uses underscore keys
     * (app_key, tracking_id) where register uses appkey and trackingid. The phash comes from the
     * caller instead of prefs.
     */
    public JSONObject buildEventPayload(String eventType, String eventLabel, String phash) {
        try {
            JSONObject json = new JSONObject();
            json.put("event_type", eventType);
            json.put("event_label", eventLabel);
            json.put("device_id", sessionInfo.getDeviceId());
            json.put("app_key", sessionInfo.getAppKey());
            json.put("phash", phash);
            json.put("tracking_id", sessionInfo.getTrackingId());
            String prevTrackingId = sessionInfo.getPreviousTrackingId();
            if (!prevTrackingId.equals("")) {
                json.put("prev_tracking_id", prevTrackingId);
            }
            addSessionDetails(json);

            return json;
        } catch (JSONException e) { }
        return null;
    }

    /**
     * Never returns null. On JSONException it logs a warning and returns whatever fields were set
     * before the failure.
     */
    public JSONObject buildSessionPayload(String phash, int sessionLength, int averageSessionLength) {
        JSONObject json = new JSONObject();
        try {
            JSONObject device = new JSONObject();
            device.put("os_name", deviceInfo.getPlatform());
            device.put("manufacturer", deviceInfo.getManufacturer());
            device.put("type", deviceInfo.getDeviceType());
            device.put("version", deviceInfo.getVersion());
            device.put("os_version", deviceInfo.getOsVersion());
            device.put("timezone", deviceInfo.getTimezone());
            device.put("language", deviceInfo.getLanguage());

            json.put("platform", deviceInfo.getPlatform());
            json.put("device", device);
            json.put("phash", phash);
            json.put("app_version", appInfo.getAppVersion());
            json.put("app_build", appInfo.getAppBuild());
            json.put("device_id", sessionInfo.getDeviceId());
            json.put("app_key", sessionInfo.getAppKey());
            json.put("tracking_id", sessionInfo.getTrackingId());
            if (!sessionInfo.getPreviousTrackingId().equals("")) {
                json.put("prev_tracking_id", sessionInfo.getPreviousTrackingId());
            }
            json.put("app_name", appInfo.getAppName());
            json.put("session_length", sessionLength);
            json.put("average_session_length", averageSessionLength);
            // Sent as a decimal string, like acit, not as a JSON number.
            json.put("lit", Long.toString(sessionInfo.getLit()));

            addSessionDetails(json);

        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
        return json;
    }

    /**
     * Public so other code can add the timezone to its own map; an existing timezone entry is
     * overwritten.
     */
    public void putTimezone(Map<Object, Object> map) {
        map.put("timezone", deviceInfo.getTimezone());
    }

}
