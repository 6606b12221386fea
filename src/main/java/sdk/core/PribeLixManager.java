package sdk.core;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import callbacks.DeviceTokenCallback;

/**
 * The app's entry point to the push SDK. The SDK ({@link PribeLixSdk}) makes itself the instance
 * when it is built, so {@link #getInstance()} never returns null afterwards.
 */
public abstract class PribeLixManager {

    private static volatile PribeLixManager instance;

    /**
     * Makes the new manager the one {@link #getInstance()} returns.
     */
    protected PribeLixManager() {
        instance = this;
    }

    /**
     * Returns the SDK built last, or null before any SDK has been built.
     *
     * @return the current manager
     */
    public static PribeLixManager getInstance() {
        return instance;
    }

    /**
     * Returns the App Key for this SDK.
     *
     * @return the App Key
     */
    public abstract String getAppKey();

    /**
     * Handles a link clicked inside an interstitial.
     *
     * @param newUrl               the link
     * @param interstitialActivity the activity showing the interstitial
     * @return true when the link was handled by the SDK
     */
    public abstract boolean handleInterstitialUrl(Uri newUrl, FragmentActivity interstitialActivity);

    /**
     * Called when the app comes to the foreground.
     */
    public abstract void onAppForeground();

    /**
     * Saves and registers the push device token.
     *
     * @param deviceToken the token
     * @param callback    told the result, may be null
     */
    public abstract void registerDeviceToken(String deviceToken, DeviceTokenCallback callback);

    /**
     * Tracks an event with up to two optional values.
     *
     * @param eventType the event type
     * @param value1    the first value, may be null
     * @param value2    the second value, may be null
     */
    public abstract void trackEvent(String eventType, String value1, String value2);

    /**
     * Sets the tracking identifier of the user.
     *
     * @param trackingId the tracking id
     */
    public abstract void setTrackingId(String trackingId);

    /**
     * Handles a new Intent, forwarding any notification action it carries.
     *
     * @param intent the intent
     */
    public abstract void onNewIntent(Intent intent);

    /**
     * Handles an Intent that reached the app's activity (a tapped notification or action).
     *
     * @param intent the intent
     */
    public void handleIntent(Intent intent) {
        onNewIntent(intent);
    }

    /**
     * Called when the interstitial screen exits for good; the manager holds nothing for it by
     * default.
     */
    public void release() {
    }
}
