/*
 * Extracts tracking values for one page. Deposit details are read from the URL query string on
 * each getter call. The support session, customer id and user info are read once, in the
 * constructor, from the WebView cookies stored for that URL. A new parser is built for each URL
 * callback. Getters return null, or 0 for revenue, when a value is missing, so callers must accept
 * nulls.
 */
package app.tracking;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import com.jalvatro.CasinoUtils;

import java.net.HttpCookie;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import timber.log.Timber;

public class UrlParser {
    private String supportSession = null;
    private String customerId = null;
    private String userInfo;
    private Uri uri;

    /**
     * An empty or null url leaves uri null, which makes every query getter return null; cookies
     * are still looked up with the same url.
     */
    UrlParser(String url) {
        if(!TextUtils.isEmpty(url))
            uri = Uri.parse(url);

        parseCookies(url);
    }

    /**
     * Returns the decoded value, or null when uri is null or the parameter is absent. A null uri
     * throws a NullPointerException, which is caught and logged.
     */
    private String getQueryParam(@NonNull final String name) {
        String res = null;
        try {
            res = uri.getQueryParameter(name);
        } catch (NullPointerException e) {
            Timber.e(e, "Error while getting %s", name);
        }

        return res;
    }

    private void parseCookies(String url) {
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            String cookie = CookieManager.getInstance().getCookie(url);

            List<HttpCookie> cookies = null;
            if (cookie != null) {
                StringTokenizer cookieTok = new StringTokenizer(cookie, ";");
                cookies = new LinkedList<>();
                String[] keyVal;

                while (cookieTok.hasMoreTokens()) {
                    keyVal = cookieTok.nextToken().split("=", 2);

                    // Split at the first '=' only, so a value may hold '='. A token with no '='
                    // splits into one element and is skipped.
                    if (keyVal.length > 1) {
                        cookies.add(new HttpCookie(keyVal[0], keyVal[1]));
                    }
                }
            }

            // These two are assigned before the user-info block, so a malformed LG_CU_INF that
            // throws below still leaves them set.
            if (cookies != null && cookies.size() != 0) {
                supportSession = CasinoUtils.findCookie("LG_SUP", cookies);
                customerId = CasinoUtils.findCookie("LG_CU_AID", cookies);
            }

            if (cookies != null && cookies.size() != 0 && CasinoUtils.findCookie("LG_CU_INF", cookies) != null) {
                // Joins fields 1, 8 and 9 of the pipe-separated LG_CU_INF cookie
                String userInfoCookie = CasinoUtils.findCookie("LG_CU_INF", cookies);
                // The -1 limit keeps trailing empty fields, so a|b|c|d|e|f|g|h|i|j yields b:i:j.
                // Fewer than ten fields throw an exception, which the catch below handles, leaving
                // userInfo null.
                String[] fields = userInfoCookie.split("\\|", -1);
                userInfo = (fields[1] + ":" + fields[8] + ":" + fields[9]).replace("\"", "");
            } else {
                Timber.i("Cookie error");
            }
        } catch (Exception e) {
            Timber.w(e, "Cant parse url : %s", url);
        }
    }

    String getCurrency() {
        return getQueryParam("amount_currency");
    }

    String getDepType() {
        return getQueryParam("dep_type");
    }

    String getPaymentRef() {
        return getQueryParam("payment_ref");
    }

    String getCustomerId() {
        return customerId;
    }

    String getSupportSession() {
        return supportSession;
    }

    String getPaymentSort() {
        return getQueryParam("payment_sort");
    }

    /**
     * Example: amount_local=25.50 gives 25.5. A missing parameter or text such as abc makes
     * Double.valueOf throw; the exception is caught, so 0 is returned.
     */
    double getRevenue() {
        String strVal = getQueryParam("amount_local");

        double amount = 0;
        try {
            strVal = getQueryParam("amount_local");
            amount = Double.valueOf(strVal);
        } catch (Exception e) {
            Timber.e(e, "Cant convert revenue: %s", strVal);
            Timber.e("Set default(error) revenue: %s", amount);
        }
        return amount;
    }

    String getUserInfo() {
        return userInfo;
    }
}
