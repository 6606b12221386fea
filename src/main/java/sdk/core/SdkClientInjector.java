package sdk.core;

import android.app.NotificationManager;

import androidx.work.WorkManager;

import app.di.InterstitialService;
import app.di.InterstitialUrlHandler;
import app.injection.ComplianceManager;
import app.notifications.LocalNotificationDisplayer;
import app.notifications.NotificationStatusBase;
import app.notifications.RegistrationHandler;
import app.prefs.PushPrefs;
import config.ConfigService;
import geofence.GeofenceService;
import info.AppInfo;
import permissions.PermissionRequestQueue;
import remote.RemoteMessageHandler;
import session.SessionHandler;

/**
 * Sets the SDK's injected fields, which are protected, so it must stay in the SDK's package.
 */
public final class SdkClientInjector {

    private SdkClientInjector() {
    }

    /** Sets the interstitial service. */
    public static void setInterstitialService(PribeLixSdk target, InterstitialService value) {
        target.setInterstitialService(value);
    }

    /** Sets the session handler. */
    public static void setSessionHandler(PribeLixSdk target, SessionHandler value) {
        target.setSessionService(value);
    }

    /** Sets the geofence feature, null when geo is off. */
    public static void setGeofenceManager(PribeLixSdk target, GeofenceService value) {
        target.setGeofenceService(value);
    }

    /** Sets the device registration. */
    public static void setRegistrationHandler(PribeLixSdk target, RegistrationHandler value) {
        target.setRemoteNotificationService(value);
    }

    /** Sets the configuration service. */
    public static void setConfigService(PribeLixSdk target, ConfigService value) {
        target.setConfigService(value);
    }

    /** Sets the preferences. */
    public static void setPushPrefs(PribeLixSdk target, PushPrefs value) {
        target.setSettings(value);
    }

    /** Sets the event service. */
    public static void setRemoteMessageHandler(PribeLixSdk target, RemoteMessageHandler value) {
        target.setEventService(value);
    }

    /** Sets the system NotificationManager. */
    public static void setNotificationManager(PribeLixSdk target, NotificationManager value) {
        target.setNotificationManager(value);
    }

    /** Sets the app info. */
    public static void setAppInfo(PribeLixSdk target, AppInfo value) {
        target.setAppDetails(value);
    }

    /** Sets the local notification displayer. */
    public static void setLocalNotificationDisplayer(PribeLixSdk target, LocalNotificationDisplayer value) {
        target.setLocalNotificationDisplayer(value);
    }

    /** Sets the notification status reader. */
    public static void setNotificationStatus(PribeLixSdk target, NotificationStatusBase value) {
        target.setNotificationStatus(value);
    }

    /** Sets WorkManager. */
    public static void setWorkScheduler(PribeLixSdk target, WorkManager value) {
        target.setWorkManager(value);
    }

    /** Sets the notification action handler. */
    public static void setComplianceManager(PribeLixSdk target, ComplianceManager value) {
        target.setNotificationActionUtils(value);
    }

    /** Sets the permission request queue. */
    public static void setPermissionRequestQueue(PribeLixSdk target, PermissionRequestQueue value) {
        target.setInternalPermissionService(value);
    }

    /** Sets the interstitial link handler. */
    public static void setInterstitialUrlHandler(PribeLixSdk target, InterstitialUrlHandler value) {
        target.setInterstitialUrlHandler(value);
    }
}
