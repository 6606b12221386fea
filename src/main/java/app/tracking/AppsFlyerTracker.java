/*
 * Reports app sessions and WebView page changes to the AppsFlyer SDK. A single shared instance
 * receives EventListener callbacks. onActivityResumed logs a session. onUrlChanged matches the
 * URL, builds event values with UrlParser from the query string and the cookies for that URL, and
 * sends a registration or deposit event. Every sent event is also written through
 * BaseTracker.logSentEvent. Registration depends on a shared-preference flag that this class reads
 * but never changes.
 */
package app.tracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.jalvatro.CasinoUtils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class AppsFlyerTracker extends BaseTracker implements EventListener {
    @SuppressLint("StaticFieldLeak")
    private static AppsFlyerTracker instance;
    private Context context;

    private AppsFlyerTracker() {
    }

    /**
     * Only the first call stores its context. Later calls return the same instance and ignore
     * their argument, so that first context is used for every event and session.
     */
    public static synchronized AppsFlyerTracker getInstance(@NonNull final Context context) {
        if (instance == null) {
            instance = new AppsFlyerTracker();
            instance.context = context;
        }
        return instance;
    }

    private void sendEvent(@NonNull final String url, @NonNull final Map<String, Object> params, String customerUserId, String trackCode) {
        // The customer id is set before logEvent so that the event is logged with that id.
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
        AppsFlyerLib.getInstance().logEvent(context, trackCode, params);
        logSentEvent("AppsFlyer", trackCode, url, params);
    }

    private void trackPurchase(@NonNull final String url, @NonNull final String depType, @NonNull final Map<String, Object> params, String customerUserId) {
        // A null or unknown depType matches neither branch, because equalsIgnoreCase(null) is
        // false. In that case nothing is sent and only an error is logged.
        if ("1st".equalsIgnoreCase(depType)) {
            sendEvent(url, params, customerUserId, "sgd_first_time_deposit");
        } else if ("Sub".equalsIgnoreCase(depType)) {
            sendEvent(url, params, customerUserId, "af_purchase");
        } else {
            Timber.e("Unknown purchase param: %s", depType);
        }
    }

    private void trackRegistration(@NonNull final String url, @NonNull final String customerId) {
        final Map<String, Object> params = new HashMap<>();
        params.put("af_customer_user_id", customerId);
        params.put("af_registration_method", "IN_APP");

        AppsFlyerLib.getInstance().setCustomerUserId(customerId);
        AppsFlyerLib.getInstance().logEvent(context, "af_complete_registration", params);
        logSentEvent("AppsFlyer", "af_complete_registration", url, params);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        AppsFlyerLib.getInstance().logSession(context);
    }

    /**
     * Registration is sent only while the shared preference flag is true. TuneTracker, which the
     * dispatcher runs after this tracker, clears the flag so a later ready page does not resend it.
     */
    @Override
    public void onUrlChanged(@NonNull String url) {
        Timber.i("Check url to send event: %s", url);
        if (url.endsWith("/signup/ready/") || url.endsWith("/login/ready/")) {
            // When the flag is false or was never stored (default false), a ready page sends
            // nothing.
            if (!CasinoUtils.getPreferences(context).getBoolean("com.resortscasino.pro.PREFS_NEED_SEND_EVENT_REGISTRATION", false)) {
                return;
            }
            UrlParser parser = new UrlParser(url);
            trackRegistration(url, parser.getCustomerId());
        } else if (url.endsWith("login/welcome-back/")) {
            Timber.i("User logged in: %s", url);
        } else if (url.contains("/cashier/deposit/success/")) {
            // Example: a success URL with dep_type=1st and amount_local=25.50 sends
            // sgd_first_time_deposit with af_revenue 25.5. A missing or unparsable amount gives 0.
            UrlParser parser = new UrlParser(url);
            HashMap<String, Object> params = new HashMap<>();
            params.put("af_customer_user_id", parser.getCustomerId());
            params.put("af_revenue", parser.getRevenue());
            params.put("af_currency", parser.getCurrency());
            params.put("af_receipt_id", parser.getPaymentRef());
            params.put("af_param_1", parser.getSupportSession());
            params.put("af_content_type", parser.getDepType());
            params.put("af_param_2", parser.getUserInfo());
            params.put("af_content_id", parser.getPaymentSort());
            params.put("af_quantity", "1");
            trackPurchase(url, parser.getDepType(), params, parser.getCustomerId());
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }
}
