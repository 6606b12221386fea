/*
 * Checks Google Play Services when activities are created or started, and hands the cookie
 * customer id to PribeLixManager on signup, login and welcome-back pages. The shared instance
 * keeps the first context it is given. The registration-token lookup uses the activity passed in
 * instead of that context.
 */
package app.tracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jalvatro.CasinoUtils;
import sdk.core.PribeLixManager;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Singleton that passes the customer id from cookies to PribeLixManager as a tracking id after
 * signup or login.
 */
public class PribeLixTracker extends BaseTracker implements EventListener {
    @SuppressLint("StaticFieldLeak")
    private static PribeLixTracker instance;
    private Context context;

    private PribeLixTracker() {
    }

    /**
     * Returns null when no token is stored; the caller treats null and empty alike through
     * TextUtils.isEmpty.
     */
    private String readRegistrationToken(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("com.resortscasino.proregistrationToken", null);
    }

    public static synchronized PribeLixTracker getInstance(@NonNull final Context context) {
        if (instance == null) {
            instance = new PribeLixTracker();
            instance.context = context;
        }
        return instance;
    }

    private void checkPlayServices(@NonNull final Activity activity) {
        // A failed check is only logged and changes nothing else.
        if (!CasinoUtils.checkGooglePlayServices(activity)) {
            Timber.i("Google play Services not allowed");
        }
    }

    private void sendTrackingId(String url, String trackType, String trackingId) {
        PribeLixManager.getInstance().setTrackingId(trackingId);

        final Map<String, Object> loggedParams = new HashMap<>();
        loggedParams.put("trackingID", trackingId);
        logSentEvent("OhterLevels", trackType, url, loggedParams);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity) {
        checkPlayServices(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Once a non-empty registration token is stored, starting an activity no longer repeats
        // the check. Creating an activity always checks.
        if (TextUtils.isEmpty(readRegistrationToken(activity))) {
            checkPlayServices(activity);
        }
    }

    @Override
    public void onUrlChanged(@NonNull String url) {
        Timber.i("Check url to send event: %s", url);
        // No preference flag gates this branch, so every matching page resends the id, always with
        // the type LOGIN. The id may be null, for example when the URL has no cookies.
        if (url.endsWith("/signup/ready/") || url.endsWith("/login/ready/") || url.endsWith("login/welcome-back/") ) {
            Timber.i("Send uer id to OL: %s", url);
            sendTrackingId(url, "LOGIN", new UrlParser(url).getCustomerId());
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }
}
