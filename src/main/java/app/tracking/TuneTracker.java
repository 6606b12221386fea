/*
 * Sends registration and purchase events to TuneManager when the WebView reaches a signup or login
 * ready page or a deposit success page. onUrlChanged resets the params bundle and reads values
 * through UrlParser. It passes them to trackRegistration, or through trackDeposit to sendPurchase,
 * and each of these also logs through BaseTracker.logSentEvent. The params field carries the user
 * id from onUrlChanged into sendPurchase, so a purchase must be sent within the same URL callback
 * that filled it. Registration is sent only while the shared-preference flag is true. Lifecycle
 * callbacks do nothing.
 */
package app.tracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jalvatro.CasinoUtils;
import n7.TuneManager;
import p7.CurrencyCodeMapper;
import p7.TuneEventBuilder;
import p7.TuneEventType;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class TuneTracker extends BaseTracker implements EventListener {
    @SuppressLint("StaticFieldLeak")
    private static TuneTracker instance;
    private Context context;
    private Bundle params;

    private TuneTracker() {
    }

    public static synchronized TuneTracker getInstance(Context context) {
        if (instance == null) {
            instance = new TuneTracker();
            instance.context = context;
        }
        return instance;
    }

    /**
     * Missing bundle keys read as 0.0 for revenue and null for strings, the Bundle defaults.
     * LG_INF sends the same ATTR_2 value, the user info.
     */
    private void sendPurchase(String url, Bundle param) {
        // The user id is read from the params field, the rest from the given bundle
        TuneManager.getInstance().setUserId(params.getString("TUNE_EVENT_PARAM_USERID_CUSTOM"));

        new TuneEventBuilder(TuneEventType.PURCHASE)
                .setCurrencyCode(CurrencyCodeMapper.getCurrencyCode(param.getString("TUNE_EVENT_PARAM_CURRENCY_CODE")))
                .setRevenue(param.getDouble("TUNE_EVENT_PARAM_REVENUE"))
                .addParam("withAdvertiserRefId", param.getString("TUNE_EVENT_PARAM_ADV_REF_ID"))
                .addParam("withAttribute1(LG_SUP)", param.getString("TUNE_EVENT_PARAM_ATTR_1"))
                .addParam("withAttribute2(vipSummaryVar)", param.getString("TUNE_EVENT_PARAM_ATTR_2"))
                .addParam("withAttribute3(depTypeVar)", param.getString("TUNE_EVENT_PARAM_ATTR_3"))
                .addParam("withAttribute4(paymentSortVar)", param.getString("TUNE_EVENT_PARAM_ATTR_4"))
                .addParam("LG_INF", param.getString("TUNE_EVENT_PARAM_ATTR_2"))
                .send(context);

        // The logged map repeats the sent values under the same names, with the user id added, so
        // the log shows what was sent.
        final Map<String, Object> loggedParams = new HashMap<>();
        loggedParams.put("UserId", params.getString("TUNE_EVENT_PARAM_USERID_CUSTOM"));
        loggedParams.put("withRevenue", param.getDouble("TUNE_EVENT_PARAM_REVENUE"));
        loggedParams.put("withCurrencyCode", param.getString("TUNE_EVENT_PARAM_CURRENCY_CODE"));
        loggedParams.put("withAdvertiserRefId", param.getString("TUNE_EVENT_PARAM_ADV_REF_ID"));
        loggedParams.put("withAttribute1(LG_SUP)", param.getString("TUNE_EVENT_PARAM_ATTR_1"));
        loggedParams.put("withAttribute2(vipSummaryVar)", param.getString("TUNE_EVENT_PARAM_ATTR_2"));
        loggedParams.put("withAttribute3(depTypeVar)", param.getString("TUNE_EVENT_PARAM_ATTR_3"));
        loggedParams.put("withAttribute4(paymentSortVar)", param.getString("TUNE_EVENT_PARAM_ATTR_4"));
        loggedParams.put("LG_INF", param.getString("TUNE_EVENT_PARAM_ATTR_2"));

        logSentEvent("Tune", "purchase", url, loggedParams);
    }

    private void trackDeposit(String url, String depType, Bundle param) {
        // First and subsequent deposits both become the same PURCHASE event. A null or other
        // dep_type sends nothing and logs nothing.
        if ("1st".equalsIgnoreCase(depType) || "Sub".equalsIgnoreCase(depType)) {
            sendPurchase(url, param);
        }
    }

    private void trackRegistration(String url, String supportSession, String customerId) {
        // The tracker-wide user id is set first, and the event also carries the id both as its own
        // user id and as the userId parameter.
        TuneManager.getInstance().setUserId(customerId);

        new TuneEventBuilder(TuneEventType.COMPLETE_REGISTRATION)
                .setUserId(customerId)
                .setDescription("User created an account")
                .addParam("userId", customerId)
                .addParam("withAttribute1(LG_SUP)", supportSession).send(context);

        final Map<String, Object> loggedParams = new HashMap<>();
        loggedParams.put("userId", customerId);
        loggedParams.put("withAttribute1(LG_SUP)", supportSession);
        logSentEvent("Tune", "registration", url, loggedParams);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    @SuppressLint("HardwareIds")
    public void onActivityCreated(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onUrlChanged(@NonNull String url) {
        Timber.d("Check url to send event: %s", url);
        // The bundle is rebuilt for every URL, even before the empty check, so a purchase never
        // reuses an earlier page's values. The user id starts as an empty string, not absent.
        params = new Bundle();
        params.putString("TUNE_EVENT_PARAM_USERID_CUSTOM", "");

        if (TextUtils.isEmpty(url)) {
            Timber.e("Error! Url is empty. Url is: >" + url + "<");
            return;
        }

        if (url.endsWith("/signup/ready/") || url.endsWith("/login/ready/")) {
            // AppsFlyerTracker reads the same key before this tracker; the key is cleared here.
            if (!CasinoUtils.getPreferences(context).getBoolean("com.resortscasino.pro.PREFS_NEED_SEND_EVENT_REGISTRATION", false)) {
                return;
            }
            UrlParser parser = new UrlParser(url);
            trackRegistration(url, parser.getSupportSession(), parser.getCustomerId());
            // The flag is cleared only after trackRegistration returns, so an exception while
            // sending leaves it set for the next ready page.
            CasinoUtils.getPreferences(context).edit().putBoolean("com.resortscasino.pro.PREFS_NEED_SEND_EVENT_REGISTRATION", false).apply();
        } else if (url.contains("/cashier/deposit/success/")) {
            UrlParser parser = new UrlParser(url);
            // Example: dep_type=Sub with amount_local=10 stores revenue 10.0 and sends a purchase.
            // Any other dep_type stores the values but sends nothing.
            params.putString("TUNE_EVENT_PARAM_USERID_CUSTOM", parser.getCustomerId());
            params.putDouble("TUNE_EVENT_PARAM_REVENUE", parser.getRevenue());
            params.putString("TUNE_EVENT_PARAM_CURRENCY_CODE", parser.getCurrency());
            params.putString("TUNE_EVENT_PARAM_ADV_REF_ID", parser.getPaymentRef());
            params.putString("TUNE_EVENT_PARAM_ATTR_1", parser.getSupportSession());
            params.putString("TUNE_EVENT_PARAM_ATTR_2", parser.getUserInfo());
            params.putString("TUNE_EVENT_PARAM_ATTR_3", parser.getDepType());
            params.putString("TUNE_EVENT_PARAM_ATTR_4", parser.getPaymentSort());
            trackDeposit(url, parser.getDepType(), params);
        }
    }
}
