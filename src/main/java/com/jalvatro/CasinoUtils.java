/*
 * Parses cookie strings and a pipe-separated customer record, builds a customer query string,
 * parses server timestamps and checks permissions for the hybrid casino app's WebView and session
 * code. syncSessionCookies ties the parts together: it reads the WebView's cookies for an address,
 * pulls the session and user ids through findCookie, and passes them to GeoCheckManager and
 * SessionDurationManager only when both are present. parseDateToMillis shares one SimpleDateFormat
 * across calls and is synchronized for that reason. PermissionHelper groups the runtime permission
 * checks, and clearStickyGeoEvents drops geo-related sticky EventBus events.
 */
package com.jalvatro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import app.bridge.CookieStore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalvatro.net.models.DismissGeoDialogEvent;
import com.jalvatro.net.models.DismissPopUpEvent;
import com.jalvatro.net.models.GeoCheckSuccessEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class CasinoUtils {

    /**
     * Returns true only when Play Services reports SUCCESS; for any other status it returns false,
     * showing the library's error dialog only when the user can resolve the error.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        int status;
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        status = gApi.isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            if (gApi.isUserResolvableError(status)) {
                gApi.getErrorDialog(activity, status, 9000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Splits the raw header on ";" and each token on "="; a token without "=" throws
     * ArrayIndexOutOfBounds inside the try and is skipped. Only data[1] is kept, so "k=a=b" yields
     * value "a". Returns null for a null string or a missing name.
     */
    public static String getCookieValue(final String aCookies, final String aCookieName) {
        String value = null;
        if (aCookies != null) {
            final StringTokenizer tokenizer = new StringTokenizer(aCookies, ";");
            final List<HttpCookie> cookies = new LinkedList<>();
            while (tokenizer.hasMoreTokens()) {
                try {
                    String[] data = tokenizer.nextToken().split("=");
                    cookies.add(new HttpCookie(data[0], data[1]));
                } catch (Exception e) {
                    //Some cookies with empty or not standard !!!! Should skip for now
                }
            }
            value = findCookie(aCookieName, cookies);
        }

        return value;
    }

    /**
     * Compares names exactly and case-sensitively and returns the first match, so a duplicate name
     * later in the list is ignored; returns null when nothing matches.
     */
    public static String findCookie(final String aName, final List<HttpCookie> aCookies) {
        for (final HttpCookie cookie : aCookies) {
            if (cookie.getName().equals(aName)) {
                return cookie.getValue();
            }
        }

        return null;
    }

    /**
     * Negative when the target time is already past, e.g. a target 1000 ms ago gives -1000.
     */
    public static long millisUntil(long timeInMillis) {
        long current = System.currentTimeMillis();

        return (timeInMillis - current);
    }

    /**
     * Fields are assigned by position in the user-info cookie, not by key. For "u1|s9|gold" only
     * userId, sessionKey and bonusPlan are set and the rest stay null. Returns null when the
     * cookie is absent or empty.
     */
    public static CustomerInfo loadCustomerInfo(Context context) {
        String rawCustomerInfo = CookieStore.getInstance().getCookie(context, GameWebViewClient.CookieKeys.userInfoCookieName);

        if (TextUtils.isEmpty(rawCustomerInfo)) {
            return null;
        }

        // split drops trailing empty fields, so "a|b||" produces two elements and later fields
        // stay null.
        String[] customerInfoArray = rawCustomerInfo.split("\\|");

        CustomerInfo customerInfo = new CustomerInfo();

        for (int i = 0; i < customerInfoArray.length; i++) {
            String currentElement = customerInfoArray[i];
            switch (i) {
                case 0:
                    customerInfo.userId = currentElement;
                    break;

                case 1:
                    customerInfo.sessionKey = currentElement;
                    break;

                case 2:
                    customerInfo.bonusPlan = currentElement;
                    break;

                case 3:
                    customerInfo.brand = currentElement;
                    break;

                case 4:
                    customerInfo.country = currentElement;
                    break;

                case 5:
                    // not mapped
                    break;

                case 6:
                    customerInfo.customerState = currentElement;
                    break;

                case 7:
                    customerInfo.segment = currentElement;
                    break;

                case 8:
                    customerInfo.customerGroup = currentElement;
                    break;

                case 9:
                    customerInfo.customerGroupTier = currentElement;
                    break;
                default:
                    break;
                //Unmapped other values
            }
        }

        return customerInfo;
    }

    /**
     * Each of the four pairs is prefixed with "&", so the result can be appended directly to an
     * existing query. The order follows HashMap iteration and is not fixed. Values are not
     * URL-encoded, and a null field is appended as the text "null". Returns null when no customer
     * cookie exists.
     */
    public static String buildCustomerQuery(Context context) {
        CustomerInfo customerInfo = loadCustomerInfo(context);

        if (customerInfo == null) {
            return null;
        }
        Map<String, String> customerInfoMap = new HashMap<>();
        customerInfoMap.put("customerState", customerInfo.customerState);
        customerInfoMap.put("customerGroup", customerInfo.customerGroup);
        customerInfoMap.put("customerGroupTier", customerInfo.customerGroupTier);
        customerInfoMap.put("bonusPlan", customerInfo.bonusPlan);

        StringBuilder queryBuilder = new StringBuilder();

        for (Map.Entry<String, String> infoElement : customerInfoMap.entrySet()) {
            queryBuilder.append("&");
            queryBuilder.append(infoElement.getKey());
            queryBuilder.append("=");
            queryBuilder.append(infoElement.getValue());
        }

        return queryBuilder.toString();
    }

    /**
     * Synchronized because the shared timestampFormat is mutated by setTimeZone and
     * SimpleDateFormat is not thread-safe; without the lock, a concurrent call could parse with
     * another caller's zone. A null or empty zone falls back to GMT, and TimeZone.getTimeZone also
     * returns GMT for an unrecognised id.
     */
    public static synchronized long parseDateToMillis(String string, String timezone) throws ParseException {
        if (timezone == null || timezone.equals(""))
            timezone = "GMT";

        TimeZone timeZone = TimeZone.getTimeZone(timezone);
        timestampFormat.setTimeZone(timeZone);

        Date date = timestampFormat.parse(string);

        Timber.tag("getMillisInDate").d("date: %s", string);
        Timber.tag("getMillisInDate").d("date: " + date.getTime() + "\n\n");
        return date.getTime();
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Uses the America/New_York rules, so the answer follows that region's daylight-saving switch
     * for the given instant.
     */
    public static boolean isNewYorkDaylightTime(Date date) {

        TimeZone timeZone = TimeZone.getTimeZone("America/New_York");

        return timeZone.inDaylightTime(date);
    }

    /**
     * Returns false if either getInstance throws; SessionDurationManager.getInstance throws until
     * init has run.
     */
    public static boolean isManagersReady() {
        try {
            GeoCheckManager.getInstance();
            SessionDurationManager.getInstance();

            return true;
        } catch (Exception e) {
            //Instance are not initialized.
            return false;
        }
    }

    /**
     * Lines are concatenated without separators because readLine strips line terminators. If
     * opening or reading fails, the exception is swallowed and whatever was read so far is
     * returned, which may be an empty string.
     */
    public static String readAssetFile(String fileName, Context context) {
        StringBuilder sb = new StringBuilder();
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        InputStream input = null;
        try {
            input = context.getResources().getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
            inputStreamReader = new InputStreamReader(input);
            bufferedReader = new BufferedReader(inputStreamReader);
            String in;
            while ((in = bufferedReader.readLine()) != null) {
                sb.append(in);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (input != null) {
                    input.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return sb.toString();
    }

    /**
     * The pattern uses k (hour 1-24) and single-letter minute and second, so both "T9:5:3" and
     * "T09:05:03" parse. This instance is shared by parseDateToMillis, which guards it with its
     * lock.
     */
    private final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'k:m:s", Locale.US);

    /**
     * Plain holder filled by loadCustomerInfo from positions 0-4 and 6-9 of the pipe-separated
     * cookie; position 5 has no field.
     */
    public static class CustomerInfo {
        public String userId;
        public String sessionKey;
        public String bonusPlan;
        public String brand;
        public String country;
        public String customerState;
        public String segment;
        public String customerGroup;
        public String customerGroupTier;
    }
    /**
     * Wraps runtime-permission checks for location (fine and coarse) and for posting
     * notifications.
     */
    public static class PermissionHelper
    {

        static final String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION };

        static final String[] notificationPermissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};

        /**
         * Returns a new mutable list on each call, so callers can change it without touching the
         * shared array.
         */
        public static List<String> getLocationPermissions()
        {
            List<String> p = new ArrayList<String>();
            p.addAll(Arrays.asList(locationPermissions));

            return p;
        }

        /**
         * Returns the notification permissions not yet granted to this context; the array is empty
         * when all are granted.
         */
        public static String[] getMissingNotificationPermissions(Context context)
        {
            List<String> perms = Arrays.asList(notificationPermissions);
            List<String> nPerms = new ArrayList<>();
            if (perms == null)
                return null;
            if (perms.size() == 0)
                return null;
            if (perms.contains(null))
                return null;
            for (String s : perms)
            {

                int p = ContextCompat.checkSelfPermission(context, s);
                if (p != PackageManager.PERMISSION_GRANTED)
                    nPerms.add(s);

            }

            return nPerms.toArray(new String[0]);
        }

        /**
         * Same check as for notifications, over the two location permissions; e.g. coarse granted
         * and fine denied returns only ACCESS_FINE_LOCATION.
         */
        public static String[] getMissingLocationPermissions(Context context)
        {
            List<String> perms = getLocationPermissions();
            List<String> nPerms = new ArrayList<>();
            if (perms == null)
                return null;
            if (perms.size() == 0)
                return null;
            if (perms.contains(null))
                return null;
            for (String s : perms)
            {

                int p = ContextCompat.checkSelfPermission(context, s);
                if (p != PackageManager.PERMISSION_GRANTED)
                    nPerms.add(s);

            }

            return nPerms.toArray(new String[0]);
        }

        /**
         * An exception from the lookup leaves perms null and yields false. An empty missing-list
         * yields true. Otherwise each listed permission was just found ungranted, so the loop
         * re-checks it and returns false at the first one still denied.
         */
        public static boolean hasAllLocationPermissions(Context context) {
            List<String> perms = null;
            try {
                perms = Arrays.asList(getMissingLocationPermissions(context));
            }
            catch (Exception ex) {
            }
            if (perms == null)
                return false;
            if (perms.size() == 0)
                return true;
            if (perms.contains(null))
                return false;
            for (String s : perms)
            {

                int p = ContextCompat.checkSelfPermission(context, s);
                if (p != PackageManager.PERMISSION_GRANTED)
                    return false;

            }
            return true;
        }
        /**
         * Asks PackageManager about this app's own package name rather than going through
         * ContextCompat.
         */
        public static boolean hasPermission(Context context, String permission){
            PackageManager pm = context.getPackageManager();
            int result = pm.checkPermission(permission, context. getPackageName());
            return (result == PackageManager. PERMISSION_GRANTED);
        }
    }
    /**
     * Marker the WebView's user agent starts with, so the site knows the native app.
     */
    public static final String USER_AGENT_PREFIX = "CasinoNativeApp/Android";

    /**
     * Read once at class load from the system http.agent property; it is null if that property is
     * unset.
     */
    public static final String userAgent = System.getProperty("http.agent");

    /**
     * Sticky events are redelivered to every subscriber that registers later, so removing them
     * keeps a new screen from acting on a geo dialog dismissal or geo success from earlier. Each
     * type is removed only if present.
     */
    public static void clearStickyGeoEvents() {
        DismissGeoDialogEvent dismissGeoDialogEvent =
                EventBus.getDefault().getStickyEvent(DismissGeoDialogEvent.class);
        DismissPopUpEvent dismissPopUpEvent =
                EventBus.getDefault().getStickyEvent(DismissPopUpEvent.class);
        GeoCheckSuccessEvent geoCheckSuccessEvent =
                EventBus.getDefault().getStickyEvent(GeoCheckSuccessEvent.class);

        if (dismissGeoDialogEvent != null) {
            EventBus.getDefault().removeStickyEvent(dismissGeoDialogEvent);
        }

        if (dismissPopUpEvent != null) {
            EventBus.getDefault().removeStickyEvent(dismissPopUpEvent);
        }

        if (geoCheckSuccessEvent != null) {
            EventBus.getDefault().removeStickyEvent(geoCheckSuccessEvent);
        }
        return;
    }

    /**
     * Enables cookie acceptance before reading, then parses the WebView cookies for the address.
     * Unlike getCookieValue, it skips tokens without "=" via the length check.
     */
    public static void syncSessionCookies(String webAddress) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookies = cookieManager.getCookie(webAddress);

        if (cookies == null) {
            Timber.d("cookie Null");
        }


        if (cookies != null) {
            final StringTokenizer tokenizer = new StringTokenizer(cookies, ";");
            final List<HttpCookie> cookiesarray = new LinkedList<>();
            while (tokenizer.hasMoreTokens()) {
                try {
                    String[] data = tokenizer.nextToken().split("=");
                    if (data.length > 1)
                        cookiesarray.add(new HttpCookie(data[0], data[1]));
                } catch (Exception e) {
                    //Some cookies with empty or not standard !!!! Should skip for now
                }
            }


            // The managers' setters run only when both of these lookups succeed.
            String newSessionKey = findCookie(GameWebViewClient.CookieKeys.sessionIdCookieName, cookiesarray);

            String userId = findCookie(GameWebViewClient.CookieKeys.userIdCookieName, cookiesarray);

            if (newSessionKey == null) {
                Timber.d("newSessionKey Null");
            }
            if (userId == null) {
                Timber.d("mUserId Null");

            }


            // Both IDs are required before either manager is updated. Each getInstance throws if
            // its manager was never initialized. setCookies receives the whole cookie string.
            if (userId != null && newSessionKey != null) {
                GeoCheckManager.getInstance().setUserAndSession(userId, newSessionKey);
                GeoCheckManager.getInstance().setCookies(cookies);
                SessionDurationManager.getInstance().setSessionKey(newSessionKey);
            }
        }


        return;
    }

    /**
     * "+" becomes a space and %XX sequences are read as UTF-8 bytes, e.g. "a%20b+c" gives "a b c".
     * If the charset were unsupported, the input would be returned unchanged.
     */
    public static String decodeUrl(String input) {
        try{
            return URLDecoder.decode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d("Error while decode string : %s", input);
            return input;
        }
    }
}
