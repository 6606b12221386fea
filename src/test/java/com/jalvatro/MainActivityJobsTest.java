package com.jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.resortscasino.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.bridge.WebAppInterface;
import app.dialog.BackToLobbyDialog;
import app.dialog.ErrorDialog;
import app.dialog.LoadingDialog;
import app.dialog.NoInternetDialog;
import app.dialog.ReconnectDialog;
import app.net.SessionHolder;
import app.events.ScheduledEventController;
import app.tracking.AppsFlyerTracker;
import app.tracking.PribeLixTracker;
import app.tracking.TuneTracker;
import attribution.AFUtils;
import com.appsflyer.AppsFlyerConversionListener;
import site.SiteBackendServer;
import timber.log.Timber;

/** The jobs of MainActivity as the app starts it; the test plays the page's part. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Both location permissions, granted or refused together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The query the app appends to site URLs it loads; loaded URLs are matched against it.
     */
    private static final String SUFFIX = "nativeApp=true&deviceType=AndroidPhone&deviceApp=com.resortscasino.pro&appVersion=5.7";
    /**
     * Extra key under which push intents carry their URL.
     */
    private static final String PUSH_URL = "com.resortscasino.proPUSH_URL";

    /**
     * Messages may be logged from threads other than the test's, so the list is synchronized, and
     * logged holds its lock while iterating, as synchronizedList requires.
     */
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private final Application app = RuntimeEnvironment.getApplication();
    private SiteBackendServer site;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Singletons keep the Application of the test that made them: start each test without them.
        for (Class<?> c : new Class<?>[]{AppsFlyerTracker.class, TuneTracker.class, PribeLixTracker.class,
                GeoCheckManager.class, SessionDurationManager.class}) {
            // Each static field whose type is the class itself is taken as its singleton and
            // cleared, whatever its name.
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // A licence whose geolocation servers are unreachable: checks run and fail.
        site = new SiteBackendServer(0, "http://127.0.0.1:1/");
        base = site.baseUrl();
        // Committed before any launch, so the app takes this test's site as its base.
        app.getSharedPreferences("environmentShared", Context.MODE_PRIVATE).edit()
                .putString("currentEnvironmentUrl", base).commit();
        // Removes trees planted by earlier tests, so messages are recorded only in this test's
        // list.
        Timber.uprootAll();
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logs.add(message);
            }
        });
    }

    @After
    public void tearDown() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        site.stop();
    }

    /** Starts MainActivity as the launcher does and waits until its page load was started. */
    private void launch(boolean granted, Intent intent) throws InterruptedException {
        // Without the grant the activity stops at its location prompt and sets no client.
        if (granted) {
            shadowOf(app).grantPermissions(LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // Waits up to 60 rounds of 100 ms looper time for the client; with no grant no client
        // comes, so there is no wait.
        for (int i = 0; granted && i < 60 && client() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // A final idle runs whatever the launch posted, including the page load.
        ShadowLooper.idleMainLooper();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private Fragment dialog(String tag) {
        ShadowLooper.idleMainLooper();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() ? f : null;
    }

    /**
     * A substring match, so a logged line may carry more text before or after.
     */
    private boolean logged(String text) {
        synchronized (logs) {
            for (String line : logs) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The AppsFlyer conversion listener that MainActivity registers, on this activity. */
    private AppsFlyerConversionListener conversionListener() throws Exception {
        // Anonymous classes of MainActivity are named MainActivity$1, $2 and so on; the first that
        // implements the listener is taken, and ClassNotFoundException fails the test if none
        // does.
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(MainActivity.class.getName() + "$" + i);
            if (AppsFlyerConversionListener.class.isAssignableFrom(type)) {
                // The first declared constructor is called with the activity as the enclosing
                // instance.
                Constructor<?> constructor = type.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                return (AppsFlyerConversionListener) constructor.newInstance(activity);
            }
        }
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no network: the active network info is null.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void launchAsksForLocationThenLoadsTheMainPageAndHidesTheSplash() throws Exception {
        // No grant: the prompt is shown and no page is loaded.
        launch(false, null);
        Dialog prompt = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(android.R.id.message) != null
                        && ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("needs your location"))
                .findFirst().orElse(null);
        assertNotNull(prompt);
        assertNull(loaded());

        // The customer-info value is split on "|": its third field gives bonusPlan=BP and its
        // seventh customerState=ST, beside the saved btag.
        AFUtils.saveBtag(app, "B42");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LG_CU_INF", "u|s|BP|br|c|x|ST|seg|G|T").commit();
        // A second launch, with the grant, in a new activity.
        launch(true, null);
        String url = loaded();
        // The main page is the site base with the app suffix first, then btag and the customer
        // fields.
        assertTrue(url, url.startsWith(base + "?" + SUFFIX));
        assertTrue(url, url.contains("&btag=B42") && url.contains("&bonusPlan=BP") && url.contains("&customerState=ST"));
        // The splash stays up until the page finishes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_slash).getVisibility());
        client().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.view_slash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logo).getVisibility());
    }

    @Test
    public void refusingShowsTheFormAndGrantingRestarts() throws Exception {
        launch(false, null);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both refused: the permission form is shown and PERMISSION is saved as false.
        activity.onRequestPermissionsResult(0, LOCATION, denied);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_permissions_form).getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PERMISSION", true));

        shadowOf(app).grantPermissions(LOCATION);
        // Granted now: the activity finishes and starts a new MainActivity.
        activity.onRequestPermissionsResult(0, LOCATION, new int[]{0, 0});
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void pushUrlsOnTheSiteLoad() throws Exception {
        // A push intent carries its URL and the push flag.
        Intent push = new Intent(app, MainActivity.class).putExtra(PUSH_URL, base + "promo/")
                .putExtra("com.resortscasino.proPUSH_INTENT", true);
        launch(true, push);
        assertTrue(loaded(), loaded().startsWith(base + "promo/"));

        // A new intent to the running activity loads its push URL.
        controller.newIntent(new Intent(push).putExtra(PUSH_URL, base + "news/"));
        assertTrue(loaded(), loaded().startsWith(base + "news/"));
        // A push URL on another host is refused: the main page loads, not the earlier push page.
        controller.newIntent(new Intent(push).putExtra(PUSH_URL, "https://elsewhere.example/x"));
        assertTrue(loaded(), loaded().startsWith(base + "?" + SUFFIX));

        // A local broadcast reloads at once with the URL it carries.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.resortscasino.pro.IMMEDIATELY_RELOAD_URL").putExtra(PUSH_URL, base + "bonus/"));
        ShadowLooper.idleMainLooper();
        assertTrue(loaded(), loaded().startsWith(base + "bonus/"));

        // A deep link that arrives before the site's token is known is checked against the site base.
        SessionHolder.overrideBaseUrl = null;
        // The deep link arrives through the activity's conversion listener.
        conversionListener().onAppOpenAttribution(Collections.singletonMap("deep_link_value", base + "promo/"));
        ShadowLooper.idleMainLooper();
        assertTrue(loaded(), loaded().startsWith(base + "promo/"));
        client().onPageFinished(webView, loaded());
    }

    @Test
    public void webViewClientRoutesSchemesErrorsAndBack() throws Exception {
        launch(true, null);
        // The app's own scheme becomes the main page with its query first: open?game=7 gives
        // base?game=7& followed by the suffix.
        assertTrue(client().shouldOverrideUrlLoading(webView, "resortscasino://open?game=7"));
        assertTrue(loaded(), loaded().startsWith(base + "?game=7&" + SUFFIX));

        // A ready SIM lets tel: links open the dialler.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:5551234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:help@site.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        // A host lookup error replaces the page with the bundled connection-error page.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "down", base);
        assertEquals("file:///android_asset/connection-error.html", loaded());

        webView.loadUrl(base + "promotions/");
        // Back from another page is consumed and returns to the main page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(loaded(), loaded().startsWith(base + "?" + SUFFIX));
    }

    @Test
    public void siteCookiesStartAndEndTheSession() throws Exception {
        launch(true, null);
        CookieManager.getInstance().setCookie(base, "LG_AP_SID=sid1");
        CookieManager.getInstance().setCookie(base, "LG_CU_AID=cust1");
        // false: the client lets the WebView load it, after starting the session and flagging the
        // registration event from the cookies.
        assertFalse(client().shouldOverrideUrlLoading(webView, base + "account/"));
        assertTrue(SessionDurationManager.getInstance().isSessionStarted());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("com.resortscasino.pro.PREFS_NEED_SEND_EVENT_REGISTRATION", false));
        assertTrue(logged("Check url to send event: " + base + "account/"));

        // With only the customer cookie left, a logout navigation ends the session and clears the
        // flag.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(base, "LG_CU_AID=cust1");
        client().shouldOverrideUrlLoading(webView, base + "logout/done/");
        assertFalse(SessionDurationManager.getInstance().isSessionStarted());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("com.resortscasino.pro.PREFS_NEED_SEND_EVENT_REGISTRATION", true));
    }

    @Test
    public void jsBridgeReachesTrackersLobbyAndSportsbookCheck() throws Exception {
        launch(true, null);
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");
        // A site-relative path is checked against the site base, as the log line shows.
        bridge.ajaxCallback("/api/balance/");
        assertTrue(logged("Check url to send event: " + base + "api/balance/"));

        webView.loadUrl(base + "games/");
        // From a game page, goToLobby loads the main page; offline it shows the no-internet dialog
        // instead.
        bridge.goToLobby();
        ShadowLooper.idleMainLooper();
        assertTrue(loaded(), loaded().startsWith(base + "?" + SUFFIX));
        setNetwork(-1);
        bridge.goToLobby();
        assertNotNull(dialog(NoInternetDialog.getDialogTag()));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The check needs a user and a session.
        GeoCheckManager.getInstance().setUserAndSession("cust1", "sid1");
        // Messages with no type, or that are no JSON, are ignored.
        bridge.postMessage("{\"payload\":{}}");
        bridge.postMessage("geo check");
        ShadowLooper.idleMainLooper();
        assertFalse(GeoCheckManager.getInstance().isInSportsBook());
        bridge.postMessage("{\"type\":\"START_GEO_CHECK_REQUEST\"}");
        // One main-looper task is enough for START to set sportsbook mode.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(GeoCheckManager.getInstance().isInSportsBook());
        // The check runs (here it can't reach a geolocation server) and its result reaches the page.
        for (int i = 0; i < 40 && !loaded().contains("portal.nativeMessage"); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // With no reachable server, the result still reaches the page as a GEO_CHECK_RESPONSE
        // event.
        assertTrue(loaded(), loaded().contains("'portal.nativeMessage',{detail:{type:'GEO_CHECK_RESPONSE'"));
        // Set back on so STOP has a state to clear, whatever the failed check left.
        GeoCheckManager.getInstance().setInSportsBook(true);
        bridge.postMessage("{\"type\":\"STOP_GEO_CHECK_REQUEST\"}");
        ShadowLooper.idleMainLooper();
        assertFalse(GeoCheckManager.getInstance().isInSportsBook());
    }

    @Test
    public void trackersSendRegistrationDepositsAndSession() throws Exception {
        launch(true, null);
        CookieManager.getInstance().setCookie(base, "LG_CU_AID=cust1");
        CookieManager.getInstance().setCookie(base, "LG_SUP=sup1");
        CookieManager.getInstance().setCookie(base, "LG_CU_INF=a|b|c|d|e|f|g|h|i|j");
        // With the registration flag set, the next page start sends the registration and login
        // events.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.resortscasino.pro.PREFS_NEED_SEND_EVENT_REGISTRATION", true).commit();
        client().onPageStarted(webView, base + "signup/ready/", null);
        assertTrue(logged("(AppsFlyer) name => af_complete_registration"));
        assertTrue(logged("send COMPLETE_REGISTRATION {userId=cust1"));
        assertTrue(logged("(OhterLevels) name => LOGIN"));

        // A first deposit of 25 usd: the currency is upper-cased, and the info cookie's second,
        // ninth and tenth fields form LG_INF=b:i:j.
        client().shouldOverrideUrlLoading(webView, base + "cashier/deposit/success/?amount_local=25&amount_currency=usd&dep_type=1st&payment_ref=r1");
        assertTrue(logged("(AppsFlyer) name => sgd_first_time_deposit"));
        assertTrue(logged("send PURCHASE {currencyCode=USD, revenue=25.0"));
        assertTrue(logged("LG_INF=b:i:j"));
        // A later deposit is reported as a purchase; the payment ref r%2B2 is URL-decoded to r+2.
        client().shouldOverrideUrlLoading(webView, base + "cashier/deposit/success/?amount_local=5&amount_currency=usd&dep_type=Sub&payment_ref=r%2B2");
        assertTrue(logged("(AppsFlyer) name => af_purchase"));
        assertTrue(logged("af_receipt_id=r+2"));
    }

    @Test
    public void mainActivityShowsAndClosesItsDialogs() throws Exception {
        launch(true, null);
        // onMessage shows the error dialog with the message as its text.
        activity.onMessage("Geolocation", "Location failed");
        ErrorDialog error = (ErrorDialog) dialog(ErrorDialog.getDialogTag());
        assertEquals("Location failed", ((TextView) error.getView().findViewById(R.id.dialog_current_date)).getText().toString());
        webView.loadUrl(base + "games/");
        // Its button closes it and loads the main page.
        error.getView().findViewById(R.id.dialog_button).performClick();
        assertNull(dialog(ErrorDialog.getDialogTag()));
        assertTrue(loaded(), loaded().startsWith(base + "?" + SUFFIX));

        setNetwork(-1);
        // Offline, onConfirm shows the no-internet dialog.
        activity.onConfirm();
        assertNotNull(dialog(NoInternetDialog.getDialogTag()));
        activity.hideNoConnectionDialog();
        assertNull(dialog(NoInternetDialog.getDialogTag()));
        // Its 20 s run out while the app is in the background: it is gone on return.
        activity.onConfirm();
        controller.pause().stop();
        // 21 s of looper time pass while stopped, beyond the dialog's 20 s.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        controller.restart().resume();
        assertNull(dialog(NoInternetDialog.getDialogTag()));

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // A game page that starts loading keeps the page as it is; another page shows the loading dialog.
        client().onPageStarted(webView, base + "play/real/slots-7/", null);
        assertNull(dialog(LoadingDialog.getDialogTag()));
        client().onPageStarted(webView, base + "promotions/", null);
        assertNotNull(dialog(LoadingDialog.getDialogTag()));
        // onShow hides the loading dialog; onCancel brings it back.
        activity.onShow();
        assertNull(dialog(LoadingDialog.getDialogTag()));
        activity.onCancel();
        assertNotNull(dialog(LoadingDialog.getDialogTag()));
        activity.onShow();
        assertNull(dialog(LoadingDialog.getDialogTag()));

        // In game, a stop and restart shows the reconnect dialog.
        SessionDurationManager.getInstance().markInGame(true);
        controller.pause().stop();
        controller.restart();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ReconnectDialog.getDialogTag()));
        // The session reload ends and closes it.
        for (int i = 0; i < 40 && dialog(ReconnectDialog.getDialogTag()) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(dialog(ReconnectDialog.getDialogTag()));
        controller.resume();

        // Code 100 brings the back-to-lobby dialog, whose button loads the main page.
        ScheduledEventController.getInstance().handleRequest(activity, 100);
        Fragment lobby = dialog(BackToLobbyDialog.class.getSimpleName());
        webView.loadUrl(base + "games/");
        lobby.getView().findViewById(R.id.dialog_button_back_to_lobby).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(loaded(), loaded().startsWith(base + "?" + SUFFIX));
    }
}
