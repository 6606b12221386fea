/*
 * Drives a WebView that shows the site and watches its navigation to track login state.
 * shouldOverrideUrlLoading routes links: a custom-scheme link becomes a main-page load, and tel
 * and mailto links go to other apps. For main-page URLs it reads the cookies, so a change in the
 * session cookie fires session start or end on GeoCheckManager and SessionDurationManager. The
 * sessionKey field holds the last session cookie seen there, and those transitions compare against
 * it. onPageStarted arms a flag that onPageFinished consumes to inject a script once per load, and
 * load errors swap in a bundled error page.
 */
package com.jalvatro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.resortscasino.pro.R;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import app.analytics.AnalyticsTracker;
import app.bridge.CookieStore;
import app.bridge.GeoDialogListener;
import app.config.Url;
import org.greenrobot.eventbus.EventBus;
import screen.PageLoadedEvent;
import timber.log.Timber;

public class GameWebViewClient extends WebViewClient {


    private final Activity activity;
    private final GeoDialogListener pageController;
    private final String initialUrl = null;
    /**
     * Session cookie value seen on the last main-page navigation. It starts null, so the first
     * main-page URL that carries a session cookie counts as a login.
     */
    private String sessionKey = null;
    /**
     * Set by each onPageStarted and cleared by onPageFinished after the script is injected, so
     * each page start leads to at most one injection.
     */
    private boolean needsAjaxCallback = false;

    public GameWebViewClient(Activity context, GeoDialogListener viewController) {
        super();
        activity = context;
        pageController = viewController;

    }





    /**
     * True only when the SIM state is SIM_STATE_READY. Any other state, such as absent or locked,
     * makes tel links show an error toast instead of opening the dialer.
     */
    private boolean isSimReady(Context c) {
        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Cookie names looked up in the parsed cookie list. The session and user id cookies feed
     * GeoCheckManager and SessionDurationManager, and the user info name is the key CookieStore
     * saves the cookies under.
     */
    public static class CookieKeys {
        public static String userInfoCookieName = "LG_CU_INF";
        public static String userIdCookieName = "LG_CU_AID";
        public static String sessionIdCookieName = "LG_AP_SID";
        public static String csrfTokenName = "csrftoken";
    }
    public interface SessionListener {
        void onSessionStart();
        void onSessionEnd();
    }

    /**
     * Returns true when the back key is consumed here. A URL containing lobbyurl, or any page
     * other than a nativeApp one, navigates to the main page. Pages containing nativeApp return
     * false so the caller handles back itself, and a null current URL or any other key also
     * returns false.
     */
    public boolean onKeyDown(WebView webView, int keyCode, KeyEvent event) {
        Timber.i("GameWebViewClient - onKeyDown(" + keyCode + ")");

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Timber.i("GameWebViewClient - KeyEvent.KEYCODE_BACK detected");

                String currentUrl = webView.getUrl();
                if (currentUrl != null) {
                    if (currentUrl.contains("lobbyurl")) { // Exit from the game to the main page
                        webView.loadUrl(MainActivity.buildMainPageUrl(activity, null));
                        return true;
                    }
                    else if (currentUrl.contains("nativeApp")) {
                      return false;
                    }
                    else { // Exit from the web-page to the main site page
                        webView.loadUrl(MainActivity.buildMainPageUrl(activity, null));
                      // Also refreshes the user and session ids from the main page cookies right
                      // away, alongside the main page load.
                      loadSessionFromCookies(MainActivity.buildMainPageUrl(activity,null));
                        return true;
                    }
                }
        }

        return false;

    }


    /**
     * Parses the cookie header for url into HttpCookie objects. When both the session and user id
     * cookies are found, it passes them to GeoCheckManager and SessionDurationManager. Unlike
     * shouldOverrideUrlLoading, it neither updates sessionKey nor fires session start or end.
     */
    public void loadSessionFromCookies(String url){
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String rawCookies = cookieManager.getCookie(url);
        if (rawCookies != null) {
            // The header is split on ';' and then on '=', so "a=1; b=2" gives tokens "a=1" and "
            // b=2". A token without '=' makes parts[1] throw; that is logged, the token is skipped
            // and parsing goes on.
            StringTokenizer tokenizer = new StringTokenizer(rawCookies, ";");
            List<HttpCookie> cookies = new LinkedList<HttpCookie>();
            while (tokenizer.hasMoreTokens()) {
                try {
                    String cookie = tokenizer.nextToken();
                    String[] parts = cookie.split("=");
                    cookies.add(new HttpCookie(parts[0], parts[1]));
                } catch (Exception ex) {
                    Timber.i("ERROR while reading cookie: %s", rawCookies);
                }
            }
            String newSessionKey = CasinoUtils.findCookie(CookieKeys.sessionIdCookieName, cookies);
            String userId = CasinoUtils.findCookie(CookieKeys.userIdCookieName, cookies);

            // Both ids are needed. If either cookie is absent, the managers keep their previous
            // values.
            if (userId != null && newSessionKey != null) {
                GeoCheckManager.getInstance().setUserAndSession(userId, newSessionKey);
                SessionDurationManager.getInstance().setSessionKey(newSessionKey);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Timber.i("onPageFinished: %s", url);

        CasinoUtils.syncSessionCookies(url);

        // onShow runs on every finished load, including the bundled error page. The sticky
        // PageLoadedEvent posted next stays available to subscribers that register afterwards.
        pageController.onShow();

        // Process a page load completed event
        EventBus.getDefault().postSticky(new PageLoadedEvent());

        // Blank URLs skip the session duration update. The key passed is the one last seen by
        // shouldOverrideUrlLoading, which is null before any login was detected.
        if (!TextUtils.isEmpty(url)) {
            SessionDurationManager.getInstance().updateOnDemand(url, sessionKey);
        }

        // The asset script runs once after the load that onPageStarted flagged, and then the flag
        // is cleared.
        if (needsAjaxCallback) {
            view.loadUrl("javascript:" + CasinoUtils.readAssetFile("ajax-callback.js", activity));
            needsAjaxCallback = false;
        }

        // When a OneLink redirect is pending, both static fields are reset after the next finished
        // load, so the redirect is treated as done.
        if (MainActivity.shouldLoadOneLink && MainActivity.oneLinkUrl != null) {
            MainActivity.shouldLoadOneLink = false;
            MainActivity.oneLinkUrl = null;
            Timber.tag("AppsFlyer").i("OneLink redirection complete. Resetting properties to defaults.");
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Timber.i("onPageStarted: %s", url);

        // Arms the script injection that onPageFinished performs.
        needsAjaxCallback = true;

        // Cancel the page controller when a visible page other than the main page or a game starts loading
        String mainPageUrl = PreferenceManager.getDefaultSharedPreferences(activity).getString("main_page", null);
        // With no stored main_page preference, the cancel check is skipped entirely. Otherwise a
        // visible load of, for example, a promotions page calls onCancel when its URL neither
        // contains the main page URL nor a play/real or play/free path. Game pages and hidden
        // loads leave the controller alone.
        if (!TextUtils.isEmpty(mainPageUrl)) {
            if (!url.contains(mainPageUrl)) {
                if (!(url.contains("/play/real/") || url.contains("play/free/")) && view.getVisibility() == android.view.View.VISIBLE) {
                    pageController.onCancel();
                }
            }
        }

        // Signup and login completion pages are handed to the application's client as soon as they
        // start loading.
        if (url.contains("/signup/ready/") || url.contains("/login/ready/")) {
            ((CasinoApplication) activity.getApplication()).getClient().handleUrl(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        if (errorCode == 401) {
            Timber.w("Auth error");
        }

        Timber.d("Code: " + errorCode + " desc: " + description + " url: " + failingUrl);

        // Each cleanup step has its own try, so a failure in stopping or clearing still lets the
        // bundled error page load.
        try {
            view.stopLoading();
        } catch (Exception ex) {
            Timber.w(ex, " WebView stop");
        }

        try {
            view.clearView();
        } catch (Exception ex) {
            Timber.e(ex, "WebView clear");
        }

        view.loadUrl("file:///android_asset/connection-error.html");


    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Credentials are supplied only when the challenging host equals the main page host,
        // ignoring case. Other hosts get the default handling.
        String mainPageHost = Uri.parse(Url.MainPage).getHost();
        if (mainPageHost != null && mainPageHost.equalsIgnoreCase(host)) {
            handler.proceed("YOUR_HTTP_AUTH_USER", "YOUR_HTTP_AUTH_PASSWORD");
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Timber.i("shouldOverrideUrlLoading: %s", url);

        // A link containing the app's custom scheme is rewritten to the main page with the link's
        // query, so for "<scheme>://open?x=1" fixedUrl becomes Url.MainPage + "?x=1". With no '?',
        // indexOf gives -1 and substring throws. fixedUrl then stays empty, so the plain main page
        // loads.
        String customURL = activity.getResources().getString(R.string.CUSTOM_URL) + "://";
        if (url.contains(customURL)) {


            view.stopLoading();


            String fixedUrl = "";
            try {
                int index = url.indexOf("?");
                fixedUrl = url.substring(index);
            } catch (Exception e) {
                Timber.e("prepare fixedUrl Exception = %s", url);
            }
            fixedUrl = Url.MainPage + fixedUrl;
            view.loadUrl(MainActivity.buildMainPageUrl(activity, fixedUrl));
            return true;
        }

        // tel links are always consumed, so the WebView never tries to load them. The dialer opens
        // only when the SIM is ready.
        if (url.startsWith("tel:")) {
            if (isSimReady(activity.getApplicationContext()))
            {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                activity.startActivity(intent);
            }
            else
            {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.game_webview_client_error_sim),
                    Toast.LENGTH_LONG).show();
            }

            return true;
        }

        // mailto links are also always consumed. If no app handles ACTION_SENDTO, a toast is shown
        // instead.
        if (url.startsWith("mailto:")) {
            Intent sendEmail = new Intent(Intent.ACTION_SENDTO);
            sendEmail.setData(Uri.parse(url));
            try {
                activity.startActivity(sendEmail);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(activity.getApplicationContext(),activity.getString(R.string.game_webview_client_error_cannot_find_mail),
                    Toast.LENGTH_LONG).show();
            }

            return true;
        }

		
        // Main-page URLs get session tracking and geo gating. Any other URL returns false and
        // loads normally in the WebView.
        if (url.contains(Url.MainPage))
        {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String rawCookies = cookieManager.getCookie(url);
            if (rawCookies == null) {
                Timber.d("cookie Null");
            }
            if (rawCookies != null) {
                // Cookies are parsed only when the URL starts with the main page, not merely
                // contains it.
                if (url.startsWith(Url.MainPage)) {
                    StringTokenizer tokenizer = new StringTokenizer(rawCookies, ";");
                    List<HttpCookie> cookies = new LinkedList<HttpCookie>();
                    while (tokenizer.hasMoreTokens()) {
                        try {
                            String cookie = tokenizer.nextToken();
                            String[] parts = cookie.split("=");
                            cookies.add(new HttpCookie(parts[0], parts[1]));
                        } catch (Exception ex) {
                            Timber.i("ERROR while reading cookie: %s", rawCookies);
                        }
                    }
                    String newSessionKey = CasinoUtils.findCookie(CookieKeys.sessionIdCookieName, cookies);
                    String userId = CasinoUtils.findCookie(CookieKeys.userIdCookieName, cookies);

                    if (newSessionKey == null) {
                        Timber.d("newSessionKey Null");
                    }
                    if (userId == null) {
                        Timber.d("mUserId Null");
                    }
                    Timber.i("Check cookies old session key: " + sessionKey + "; new session key: " + newSessionKey);

                    // Login is an empty-to-set change of the session cookie, and logout is a
                    // set-to-empty change. If both values are empty, both are set, or the key
                    // changes between two non-empty values, neither branch runs. Geo session start
                    // is skipped inside the sportsbook, but geo session end is not.
                    if (!TextUtils.isEmpty(newSessionKey) && TextUtils.isEmpty(sessionKey)) {
                        Timber.i("User logged in");

                        if (!GeoCheckManager.getInstance().isInSportsBook()) {
                            GeoCheckManager.getInstance().getSessionListener().onSessionStart();
                        }
                        SessionDurationManager.getInstance().getListener().onSessionStart();

                        // The preference flag is set true on login and false on logout.
                        CasinoUtils.getPreferences(activity)
                        .edit()
                        .putBoolean("com.resortscasino.pro.PREFS_NEED_SEND_EVENT_REGISTRATION", true)
                        .apply();
                    }

                    else if (TextUtils.isEmpty(newSessionKey) && !TextUtils.isEmpty(sessionKey)) {
                        Timber.i("User logged out");

                        GeoCheckManager.getInstance().getSessionListener().onSessionEnd();
                        SessionDurationManager.getInstance().getListener().onSessionEnd();

                        CasinoUtils.getPreferences(activity)
                        .edit()
                        .putBoolean("com.resortscasino.pro.PREFS_NEED_SEND_EVENT_REGISTRATION", false)
                        .apply();
                    }
                    ((CasinoApplication) activity.getApplication()).getClient().handleUrl(url);

                    // Saved after the transition checks, so the next call compares against this
                    // navigation's cookie.
                    sessionKey = newSessionKey;

                    // User and session are pushed on every parse, even when either is null, unlike
                    // loadSessionFromCookies.
                    CookieStore.getInstance().saveCookie(activity.getApplicationContext(), CookieKeys.userInfoCookieName, cookies);
                    GeoCheckManager.getInstance().setUserAndSession(userId, sessionKey);
                    SessionDurationManager.getInstance().setSessionKey(sessionKey);

                }
            }
            // Returning to the exact main page, ignoring case, while GeoCheckManager reports a
            // real game clears that flag. It then reloads the main page with an extra Referer
            // header and consumes the original navigation.
            if (url.equalsIgnoreCase(Url.MainPage) && GeoCheckManager.getInstance().isInRealGame()) {
                GeoCheckManager.getInstance().setInRealGame(false);
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", "test_test");
                view.loadUrl(MainActivity.buildMainPageUrl(activity, Url.MainPage), extraHeaders);
                return true;
            }
            AnalyticsTracker.getInstance().trackUrl(activity.getApplicationContext(), url);
            // handleUrlChange decides access: true lets the WebView load the URL, and false blocks
            // it and tells the controller through onBlocked.
            if (GeoCheckManager.getInstance().handleUrlChange(url)) {
                return false;
            }
            pageController.onBlocked();
            return true;
        }
        return false;
    }

}
