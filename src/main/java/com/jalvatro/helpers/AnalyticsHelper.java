/*
 * Turns page URLs that a web view loads into attribution events for the MobileAppTracker and
 * AppEventsLogger libraries. sendEvent reads the cookies that the Android CookieManager holds for
 * the URL, splits them into HttpCookie pairs, and picks out values by the SiteCookie names through
 * Utils.getCookieValue. A URL ending in "/signup/ready/" sends a registration event, guarded by a
 * shared-preferences flag. A URL containing "/cashier/deposit/success/" builds a purchase from
 * positional query fields plus the LG_CU_INF cookie, then hands it to sendTune and sendFB. The
 * helper is a process-wide singleton, and the fbParameters Bundle is a field that sendEvent fills
 * before sendFB reads it.
 */
package com.jalvatro.helpers;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;
import com.jalvatro.Utils;

import java.net.HttpCookie;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Holds one AppEventsLogger and Context for the process; only getInstance creates it, so all
 * callers share the same fbParameters and mobileAppTracker fields.
 */
public class AnalyticsHelper {
    public static final String TAG = AnalyticsHelper.class.getSimpleName();
    public static final Logger logger = Logger.getLogger(AnalyticsHelper.class);

    private Context context;
    private static AnalyticsHelper instance;

    private final String IN_APP = "IN_APP";

    private final String PARAM_CUSTOM = "1";
    private final String PARAM_SUB = "Sub";
    private final String PARAM_1st = "1st";
    private final String PARAM_PARSE_ERROR = "parse error";

    private MobileAppTracker mobileAppTracker;
    private AppEventsLogger loggerFB;
    private Bundle fbParameters;

    private AnalyticsHelper() {

    }

    /**
     * Synchronized so two threads cannot both see a null instance and build two loggers. The
     * context is stored only on the first call, and later calls ignore their argument.
     */
    public static synchronized AnalyticsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsHelper();
            instance.loggerFB = AppEventsLogger.newLogger(context);
            instance.context = context;
        }
        return instance;
    }

    /**
     * Does nothing for URLs that match neither branch, apart from resetting the tracker user id
     * and the Bundle. The cookie values it reads stay null when the URL has no cookies, and they
     * are passed on as they are.
     */
    public void sendEvent(String url) {
        logger.debug("Check url to send event: " + url);
        mobileAppTracker = MobileAppTracker.getInstance();
        // Cleared on every call, so a matching branch below must set the user id again before
        // measuring.
        mobileAppTracker.setUserId("");

        // A fresh Bundle on each call keeps keys from an earlier deposit out of the next event,
        // because sendFB reads this field rather than taking a parameter.
        fbParameters = new Bundle();
        fbParameters.putString("EVENT_PARAM_USERID_CUSTOM", "");
        CookieManager.getInstance().setAcceptCookie(true);
        String cookie = CookieManager.getInstance().getCookie(url);
        List<HttpCookie> mCookiesList = null;

        if (cookie != null) {
            StringTokenizer cookiesTokenizer = new StringTokenizer(cookie, ";");
            mCookiesList = new LinkedList<>();
            while (cookiesTokenizer.hasMoreTokens()) {
                // A limit of 2 splits only at the first '=', so "a=x=y" gives the name "a" and the
                // value "x=y". A token with no '=' gets an empty value.
                String[] keyValueCookie = cookiesTokenizer.nextToken().split("=", 2);
                mCookiesList.add(new HttpCookie(keyValueCookie[0],
                        keyValueCookie.length > 1 ? keyValueCookie[1] : ""));
            }
        }

        String LG_SUP = null, LG_CU_AID = null;
        if (mCookiesList != null && mCookiesList.size() != 0) {
            LG_SUP = Utils.getCookieValue(SiteCookie.LG_SUP, mCookiesList);
            LG_CU_AID = Utils.getCookieValue(SiteCookie.LG_CU_AID, mCookiesList);
        }

        if (url.endsWith("/signup/ready/")) {
            // The flag defaults to false, so the registration is sent only after other code has
            // set it to true; it is cleared after sending so that reloading the page does not send
            // a second event.
            if (Utils.getSharedPreferences(context).getBoolean("com.jalvatro.PREFS_NEED_SEND_EVENT_REGISTRATION", false)) {
                mobileAppTracker.setUserId(LG_CU_AID);
                MATEvent eventRegistration = new MATEvent("registration").withAttribute1(LG_SUP);
                mobileAppTracker.measureEvent(eventRegistration);
                logger.debug("\n");
                logger.debug(">>>>>> Send event (Tune) name => registration");
                logger.debug("url = " + url);
                logger.debug("with UserId = " + mobileAppTracker.getUserId());
                logger.debug("with withAttribute1(LG_SUP) = " + eventRegistration.getAttribute1());

                fbParameters.putString("EVENT_PARAM_USERID_CUSTOM", LG_CU_AID);
                fbParameters.putString("fb_registration_method", IN_APP);
                loggerFB.logEvent("fb_mobile_complete_registration", fbParameters);
                logger.debug("\n");
                logger.debug(">>>>>> Send event (Facebook) name => fb_mobile_complete_registration");
                logger.debug("url = " + url);
                logger.debug("with UserId = " + fbParameters.getString("EVENT_PARAM_USERID_CUSTOM", "?"));
                logger.debug("with EVENT_PARAM_REGISTRATION_METHOD("+IN_APP+") = " + fbParameters.getString(
                        "fb_registration_method", "?"));

                // apply() writes the cleared flag asynchronously, but the in-memory preferences
                // see false at once, so an immediate reload is still skipped.
                Utils.getSharedPreferences(context).edit().putBoolean(
                        "com.jalvatro.PREFS_NEED_SEND_EVENT_REGISTRATION", false).apply();
            }
        } else if (url.contains("/cashier/deposit/success/")) {
            // Any exception in this block, such as a null LG_CU_INF cookie or fewer than ten
            // pipe-separated fields, is logged. It stops the rest of the block, so events that
            // have not been sent yet are not sent.
            try {
                if (mCookiesList != null && mCookiesList.size() != 0) {
                    String LG_CU_INF = Utils.getCookieValue(SiteCookie.LG_CU_INF, mCookiesList);

                    // The pipe is escaped because split takes a regular expression; the code reads
                    // fields 1, 8 and 9 of the result.
                    String[] customerInfo = LG_CU_INF.split("\\|");
                    // The getters below read fixed positions of this array, so the order of the
                    // query parameters matters. Index 0 also holds the path and the first
                    // parameter.
                    String[] linkValues = url.split("\\&");

                    // For example, fields "\"A\"", "B" and "C" become "A:B:C" once the quotes are
                    // removed on the next line.
                    String vipSummaryVar = customerInfo[1]+":"+customerInfo[8]+":"+customerInfo[9];
                    vipSummaryVar = vipSummaryVar.replace("\"", "");
                    // The getters never throw: a bad field gives -1 for the amount or "parse
                    // error" for the strings. That text also routes the event in sendTune.
                    double revenueVar = getAmountLocal(linkValues);
                    String currencyCodeVar = getAmountCurrency(linkValues);
                    String depositRefIdVar = getPaymentRef(linkValues);
                    String depTypeVar = getDepType(linkValues);
                    String paymentSortVar = getPaymentSort(linkValues);

                    mobileAppTracker.setUserId(LG_CU_AID);
                    MATEvent eventPurchase = new MATEvent("purchase")
                            .withRevenue(revenueVar)
                            .withCurrencyCode(currencyCodeVar)
                            .withAdvertiserRefId(depositRefIdVar)
                            .withAttribute1(LG_SUP)
                            .withAttribute2(vipSummaryVar)
                            .withAttribute3(depTypeVar)
                            .withAttribute4(paymentSortVar);
                    // Sends nothing unless depTypeVar is "1st", "Sub" or "parse error", compared
                    // without regard to case.
                    sendTune(url, depTypeVar, eventPurchase);

                    fbParameters.putString("EVENT_PARAM_USERID_CUSTOM", LG_CU_AID);
                    fbParameters.putString("fb_currency", currencyCodeVar);
                    fbParameters.putString("EVENT_PARAM_DEPREF_CUSTOM", depositRefIdVar);
                    fbParameters.putString("EVENT_PARAM_SESSION_TYPE_CUSTOM", LG_SUP);
                    fbParameters.putString("fb_content_type", depTypeVar);
                    fbParameters.putString("EVENT_PARAM_VIPSUMMARY_CUSTOM", vipSummaryVar);
                    fbParameters.putString("fb_content_id", paymentSortVar);
                    fbParameters.putString("fb_num_items", "1");
                    // The revenue goes as the valueToSum argument, not inside fbParameters.
                    sendFB(url, depTypeVar, revenueVar);

                } else
                    logger.error("Cookie error");

            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Each of the three recognized types measures the same event with the same logging; any other
     * value drops the purchase silently.
     */
    private void sendTune(String url, String depTypeVar, MATEvent eventPurchase) {
        if (PARAM_1st.equalsIgnoreCase(depTypeVar)) {
            mobileAppTracker.measureEvent(eventPurchase);
            logger.debug("\n");
            logger.debug(">>>>>> Send event (Tune) name => purchase");
            logger.debug("url = " + url);
            logger.debug("with UserId = " + mobileAppTracker.getUserId());
            logger.debug("with withRevenue = " + eventPurchase.getRevenue());
            logger.debug("with withCurrencyCode = " + eventPurchase.getCurrencyCode());
            logger.debug("with withAdvertiserRefId = " + eventPurchase.getRefId());
            logger.debug("with withAttribute1(LG_SUP) = " + eventPurchase.getAttribute1());
            logger.debug("with withAttribute2(vipSummaryVar) = " + eventPurchase.getAttribute2());
            logger.debug("with withAttribute3(depTypeVar) = " + eventPurchase.getAttribute3());
            logger.debug("with withAttribute4(paymentSortVar) = " + eventPurchase.getAttribute4());
            // Prints attribute 1 again under this label.
            logger.debug("with LG_INF print = " + eventPurchase.getAttribute1());

        } else if (PARAM_SUB.equalsIgnoreCase(depTypeVar)) {
            mobileAppTracker.measureEvent(eventPurchase);
            logger.debug("\n");
            logger.debug(">>>>>> Send event (Tune) name => purchase");
            logger.debug("url = " + url);
            logger.debug("with UserId = " + mobileAppTracker.getUserId());
            logger.debug("with withRevenue = " + eventPurchase.getRevenue());
            logger.debug("with withCurrencyCode = " + eventPurchase.getCurrencyCode());
            logger.debug("with withAdvertiserRefId = " + eventPurchase.getRefId());
            logger.debug("with withAttribute1(LG_SUP) = " + eventPurchase.getAttribute1());
            logger.debug("with withAttribute2(vipSummaryVar) = " + eventPurchase.getAttribute2());
            logger.debug("with withAttribute3(depTypeVar) = " + eventPurchase.getAttribute3());
            logger.debug("with withAttribute4(paymentSortVar) = " + eventPurchase.getAttribute4());
            logger.debug("with LG_INF print = " + eventPurchase.getAttribute1());

        } else if (PARAM_PARSE_ERROR.equalsIgnoreCase(depTypeVar)) {
            mobileAppTracker.measureEvent(eventPurchase);
            logger.debug("\n");
            logger.debug(">>>>>> Send event (Tune) name => purchase");
            logger.debug("url = " + url);
            logger.debug("with UserId = " + mobileAppTracker.getUserId());
            logger.debug("with withRevenue = " + eventPurchase.getRevenue());
            logger.debug("with withCurrencyCode = " + eventPurchase.getCurrencyCode());
            logger.debug("with withAdvertiserRefId = " + eventPurchase.getRefId());
            logger.debug("with withAttribute1(LG_SUP) = " + eventPurchase.getAttribute1());
            logger.debug("with withAttribute2(vipSummaryVar) = " + eventPurchase.getAttribute2());
            logger.debug("with withAttribute3(depTypeVar) = " + eventPurchase.getAttribute3());
            logger.debug("with withAttribute4(paymentSortVar) = " + eventPurchase.getAttribute4());
            logger.debug("with LG_INF print = " + eventPurchase.getAttribute1());
        }
    }

    /**
     * Only "1st" reaches logEvent. The other two types and any unrecognized value send nothing, so
     * the parameters filled by sendEvent are left unused.
     */
    private void sendFB(String url, String depTypeVar, double revenueVar) {
        if (PARAM_1st.equalsIgnoreCase(depTypeVar)) {
            loggerFB.logEvent("fb_mobile_purchase", revenueVar, fbParameters);
            logger.debug("\n");
            logger.debug(">>>>>> Send event (Facebook) name => fb_mobile_purchase");
            logger.debug("url = " + url);
            logger.debug("with UserId = " + fbParameters.getString("EVENT_PARAM_USERID_CUSTOM", "?"));
            logger.debug("with valueToSum = " + revenueVar);
            logger.debug("with EVENT_PARAM_CURRENCY = " + fbParameters.getString("fb_currency", "?"));
            logger.debug("with EVENT_PARAM_DEPREF_CUSTOM = " + fbParameters.getString(
                    "EVENT_PARAM_DEPREF_CUSTOM", "?"));
            logger.debug("with EVENT_PARAM_SESSION_TYPE_CUSTOM = " + fbParameters.getString(
                    "EVENT_PARAM_SESSION_TYPE_CUSTOM", "?"));
            logger.debug("with EVENT_PARAM_CONTENT_TYPE = " + fbParameters.getString(
                    "fb_content_type", "?"));
            logger.debug("with EVENT_PARAM_VIPSUMMARY_CUSTOM = " + fbParameters.getString(
                    "EVENT_PARAM_VIPSUMMARY_CUSTOM", "?"));
            logger.debug("with EVENT_PARAM_CONTENT_ID = " + fbParameters.getString(
                    "fb_content_id", "?"));
            logger.debug("with EVENT_PARAM_NUM_ITEMS = " + fbParameters.getString(
                    "fb_num_items", "?"));

        } else if (PARAM_SUB.equalsIgnoreCase(depTypeVar)) {

        } else if (PARAM_PARSE_ERROR.equalsIgnoreCase(depTypeVar)) {
        }
    }

    /**
     * Uses the same routing as sendFB: only "1st" calls AppsFlyerLib.trackEvent. The caller
     * supplies the map, and the logging below expects keys such as af_revenue and
     * af_customer_user_id.
     */
    private void sendAppsflyer(String url, String depTypeVar, Map<String, Object> eventValue) {
        if (PARAM_1st.equalsIgnoreCase(depTypeVar)) {
            AppsFlyerLib.trackEvent(context, "af_purchase", eventValue);
            logger.debug("\n");
            logger.debug(">>>>>> Send event (AppsFlyer) name => af_purchase");
            logger.debug("url = " + url);
            logger.debug("with af_customer_user_id = " + eventValue.get("af_customer_user_id"));
            logger.debug("with af_revenue = " + eventValue.get("af_revenue"));
            logger.debug("with af_currency = " + eventValue.get("af_currency"));
            logger.debug("with af_receipt_id = " + eventValue.get("af_receipt_id"));
            logger.debug("with af_param_1 = " + eventValue.get("af_param_1"));
            logger.debug("with af_content_type = " + eventValue.get("af_content_type"));
            logger.debug("with af_param_2 = " + eventValue.get("af_param_2"));
            logger.debug("with af_content_id = " + eventValue.get("af_content_id"));
            logger.debug("with af_quantity = " + eventValue.get("af_quantity"));

        } else if (PARAM_SUB.equalsIgnoreCase(depTypeVar)) {

        } else if (PARAM_PARSE_ERROR.equalsIgnoreCase(depTypeVar)) {
        }
    }

    /**
     * Reads link segment 1 and parses the text after its first '='. For example, "amount=25.50"
     * gives 25.5. When the segment has no '=', indexOf returns -1, so the whole segment is parsed.
     * A missing segment or a non-numeric value returns -1.
     */
    private double getAmountLocal(String[] values) {
        double result = -1;
        try {
            String amountLocal = values[1];
            result = Double.parseDouble(amountLocal.substring(
                    amountLocal.indexOf("=") + 1, amountLocal.length()));
        } catch (Exception e) {
            logger.error(e);
            logger.error("Error in link values: " + Arrays.toString(values));
        }
        return result;
    }

    /**
     * Segment 6 after its first '='. For example, "currency=EUR" gives "EUR". A segment without
     * '=' is returned whole, and a missing one gives "parse error".
     */
    private String getAmountCurrency(String[] values) {
        String result = PARAM_PARSE_ERROR;
        try {
            String amountCurrency = values[6];
            result = amountCurrency.substring(
                    amountCurrency.indexOf("=") + 1, amountCurrency.length());
        } catch (Exception e) {
            logger.error(e);
            logger.error("Error in link values: " + Arrays.toString(values));
        }
        return result;
    }

    /**
     * Segment 8 after its first '='. It is used as the advertiser reference id and the deposit
     * reference parameter.
     */
    private String getPaymentRef(String[] values) {
        String result = PARAM_PARSE_ERROR;
        try {
            String paymentRef = values[8];
            result = paymentRef.substring(
                    paymentRef.indexOf("=") + 1, paymentRef.length());
        } catch (Exception e) {
            logger.error(e);
            logger.error("Error in link values: " + Arrays.toString(values));
        }
        return result;
    }

    /**
     * Segment 4 after its first '='. Its value picks which branch of sendTune and sendFB runs, so
     * a change in the URL layout changes which events are sent.
     */
    private String getDepType(String[] values) {
        String result = PARAM_PARSE_ERROR;
        try {
            String depType = values[4];
            result = depType.substring(
                    depType.indexOf("=") + 1, depType.length());
        } catch (Exception e) {
            logger.error(e);
            logger.error("Error in link values: " + Arrays.toString(values));
        }
        return result;
    }

    /**
     * Segment 3 after its first '='. It becomes attribute 4 of the purchase and the fb_content_id
     * parameter.
     */
    private String getPaymentSort(String[] values) {
        String result = PARAM_PARSE_ERROR;
        try {
            String paymentSort = values[3];
            result = paymentSort.substring(
                    paymentSort.indexOf("=") + 1, paymentSort.length());
        } catch (Exception e) {
            logger.error(e);
            logger.error("Error in link values: " + Arrays.toString(values));
        }
        return result;
    }

    /**
     * Cookie names that sendEvent passes to Utils.getCookieValue to pick values out of the parsed
     * cookie list.
     */
    public static class SiteCookie {
        public static final String LG_CU_AID = "LG_CU_AID";
        public static final String LG_CU_INF = "LG_CU_INF";
        public static final String LG_SUP = "LG_SUP";
    }
}
