/*
 * Hosts one WebView that shows the casino site and links it to native location checks,
 * session-duration timers, attribution, push links and dialogs. Startup runs initComponents, then
 * initViews, which clears stale cookies and the cached query suffix, sets up the WebView, handles
 * the launch intent through onNewIntent and asks for location permissions. Page URLs come from
 * buildMainPageUrl: a base (explicit URL, deep link, override or default) plus a query suffix
 * cached in preferences. EventBus subscribers, registered between onStart and onStop, and the
 * callback interfaces drive page loads and dialogs. pushUrl is shared state: intents and deep
 * links set it, and the load that uses it clears it.
 */
package com.jalvatro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.reflect.TypeToken;
import com.jalvatro.model.environment.Environment;
import com.jalvatro.model.environment.Environments;
import com.jalvatro.net.models.DismissGeoDialogEvent;
import com.jalvatro.net.models.DismissPopUpEvent;
import com.jalvatro.net.models.GeoCheckSuccessEvent;
import com.jalvatro.net.models.LoadMainPage;
import com.jalvatro.net.models.LoadUrlEvent;
import com.jalvatro.net.models.realitycheck.RealityCheckResponse;
import com.jalvatro.services.TaxEventsSchedulerService;
import com.resortscasino.pro.R;

import afevents.AFParamsEvent;
import alert.AlertDialogFactory;
import attribution.AFSetup;
import attribution.AFUtils;
import app.bridge.CookieStore;
import app.bridge.GameChromeClient;
import app.bridge.GeoCheckCallback;
import app.bridge.GeoDialogListener;
import app.bridge.GeoEventListener;
import app.bridge.ProjectInfo;
import app.bridge.WebAppInterface;
import app.dialog.BackToLobbyDialog;
import app.dialog.ErrorDialog;
import app.dialog.GeoLocationDialog;
import app.dialog.LoadingDialog;
import app.dialog.NoInternetDialog;
import app.dialog.PopUpDialog;
import app.dialog.ReconnectDialog;
import app.dialog.TaxEventDialog;
import app.dialog.TaxIpActionDialog;
import app.environment.SharedPrefsEnvironmentRepository;
import events.MessageUpdate;
import events.TaxEvent;
import app.net.SessionHolder;
import sdk.core.PribeLixManager;
import screen.BackToLobbyEvent;
import screen.PageLoadedEvent;
import startup.ActivityStartup;
import app.tracking.EventListener;
import viewmodel.EnvironmentViewModel;
import viewmodel.EnvironmentViewModelFactory;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * The implemented callback interfaces let the location and session managers and the dialog factory
 * call back into this activity to show, hide or retry dialogs and to reload pages.
 */
public class MainActivity extends AppCompatActivity
        implements GeoEventListener, GeoDialogListener, GeoCheckCallback, AlertDialogFactory.Callback {
    /**
     * Pending WebView file-chooser result. It is public and static so another class can hand it
     * in, and onActivityResult completes and clears it for request code 100.
     */
    public static ValueCallback<Uri[]> fileChooserCallback;
    /** Use for tracking events **/
    public EventListener appTracker;
    /**
     * Set in initViews to the wall-clock milliseconds after the launch intent has been handled and
     * the WebView set up.
     */
    public static long launchTime;
    /**
     * Represents when app become visible or invisible
     **/
    public static volatile boolean isActivityVisible = false;

    public static volatile long clientTimeReceivedAt;
    /**
     * Copied into each newly created session-duration PopUpDialog in showAction. It is volatile so
     * a write from another thread is seen here.
     */
    public static volatile long clientTime;

    /**
     * Created in setupWebView, and destroyed and set to null in onDestroy. Loaders check it for
     * null before use.
     */
    private WebView webView;
    private WebAppInterface webAppInterface;

    private CookieSyncManager cookieSyncManager;
    /**
     * Created lazily in onResume and registered there for local broadcasts, then unregistered in
     * onPause, so it only receives while the activity is resumed.
     */
    private PushReceiver pushReceiver;

    /**
     * Set by extractPushUrl or by a deep link. The main-page loads pass it to buildMainPageUrl as
     * the base and then clear it.
     */
    private String pushUrl = null;
    /**
     * Set only when a deep link passes the URL and host checks. buildMainPageUrl then uses
     * oneLinkUrl as the base whenever no explicit URL is given.
     */
    public static boolean shouldLoadOneLink;
    public static String oneLinkUrl;

    /**
     * Created in loadUrl on each main-page load. A non-null value means that path has run, which
     * startCasinoServices (below API 23), onPause and onKeyDown rely on.
     */
    private GameWebViewClient gameWebViewClient;

    /**
     * Bound to the main looper, so posted work runs on the UI thread. hideLoadingForms empties its
     * whole queue.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ImageView logoImage;

    public RelativeLayout permissionsForm;
    public RelativeLayout loadingForm;

    CookieStore cookieStore;

    private long lastBackPressTime = 0;
    /**
     * Set in onStop and read in onStart to tell that the activity is coming back from the
     * background.
     */
    private boolean wasStopped;

    AlertDialogFactory alertDialogFactory = null;

    private EnvironmentViewModel viewModel = null;

    String pendingUrl = "";

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStartup.init(this);
        super.onCreate(savedInstanceState);
        initComponents();
    }

    /** Initializes the dialog factory, the environment view model and the views
     *
     */
    private void initComponents() {
        alertDialogFactory = new AlertDialogFactory(this, this, R.style.AlertDialog);
        cookieStore = CookieStore.getInstance();
        AFSetup.init();
        new TypeToken<Environments>() {
        }.getType();
        new TypeToken<Environment>() {
        }.getType();

        // The view model is scoped to this activity through a factory that wraps a repository
        // backed by SharedPreferences, so it survives configuration changes; loadEnvironment then
        // reads the stored environment.
        viewModel = new ViewModelProvider(this, new EnvironmentViewModelFactory(new SharedPrefsEnvironmentRepository(this))).get(EnvironmentViewModel.class);
        viewModel.loadEnvironment();
        // Runs after the view model exists, because initViews goes on to build the WebView and
        // load pages.
        initViews();
    }

    /**
     * On API 23 and above, the location and session managers start only when every location
     * permission is held; otherwise the permissions form is shown instead. Below API 23,
     * permissions are granted at install, so the managers are always set up, but they resume only
     * once gameWebViewClient exists, that is, after a main-page load. Called from every onResume
     * and from onNewIntent while the managers are not ready.
     */
    private void startCasinoServices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (CasinoUtils.PermissionHelper.hasAllLocationPermissions(getApplicationContext())) {
                GeoCheckManager.init(getApplicationContext(), this, this);
                SessionDurationManager.init(this, this, this);
                GeoCheckManager.getInstance().resumeGeoCheck();
                SessionDurationManager.getInstance().resumeSession();
            } else {
                if (permissionsForm != null) {
                    permissionsForm.setVisibility(View.VISIBLE);
                }
            }
        } else {
            GeoCheckManager.init(getApplicationContext(), this, this);
            SessionDurationManager.init(this, this, this);
            if (gameWebViewClient != null) {
                GeoCheckManager.getInstance().resumeGeoCheck();
                SessionDurationManager.getInstance().resumeSession();
            }
        }
    }

    /** Prepare and init Views
     *
     */
    private void initViews() {
        // Requires the application object to be a CasinoApplication; any other application class
        // makes this cast throw ClassCastException.
        appTracker = ((CasinoApplication) getApplicationContext()).getEventListener();
        appTracker.onActivityCreated(this);
        // Gives this activity to AppsFlyer so it can read push payload data from the launching
        // intent.
        AppsFlyerLib.getInstance().sendPushNotificationData(this);

        // Must come before the findViewById calls below and before setupWebView, which look up
        // views in this layout.
        setContentView(R.layout.activity_main);
        ProjectInfo prj = new ProjectInfo(this);
        Timber.i(prj.getDebugInfo());
        permissionsForm = findViewById(R.id.rl_permissions_form);
        loadingForm = findViewById(R.id.rl_loading_form);
        logoImage = findViewById(R.id.logo);

        // Drops the cached "main_page" query suffix, so the first buildMainPageUrl of this launch
        // rebuilds it with a fresh advertising id, btag and tracking query.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit()
                .remove("main_page")
                .apply();

        Timber.d("Prepare..: %s", System.currentTimeMillis());
        // Runs before setupWebView so that pushUrl is already set when hideLoadingForms starts the
        // first main-page load.
        extractPushUrl(getIntent());
        // Cookies are cleared before the WebView is configured, so no cookie from an earlier run
        // reaches the first request.
        clearCookiesOnStart(this);
        setupWebView();
        // Sends the launch intent through the same path as later intents: extras handling, the
        // push URL, manager startup and the main-page load.
        onNewIntent(getIntent());
        Timber.d("Launch time: %s", (launchTime = System.currentTimeMillis()));
        requestPermissions();
    }

    /** Show dialog to get permissions
     *
     */
    private void requestPermissions() {
        // Each array holds only the permissions of its group that are still missing.
        String[] locations = CasinoUtils.PermissionHelper.getMissingLocationPermissions(getApplicationContext());
        String[] notifications = CasinoUtils.PermissionHelper.getMissingNotificationPermissions(getApplicationContext());

        if (locations != null && locations.length > 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The "PERMISSION" flag defaults to true. onRequestPermissionsResult sets it to false
            // after a denial for which the system reports no rationale for some permission, and
            // from then on this dialog is skipped and only the permissions form appears.
            if (preferences.getBoolean("PERMISSION", true)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the Grant button is the only way out of the dialog.
                builder.setCancelable(false);

                builder.setTitle(getString(R.string.permission_title));
                builder.setMessage(String.format(getString(R.string.permission_msg), getString(R.string.app_name)));

                builder.setPositiveButton(getString(R.string.grant),
                        (dialog, which) -> {
                            onPermissionDialogConfirmed(notifications, dialog, which);
                        });
                builder.create();
                builder.show();
            }
        } else {
            // When all location permissions were granted, check notification permissions.
            if (notifications != null && notifications.length > 0) {
                // Request code 1 is only for notifications. onRequestPermissionsResult handles
                // code 0 only, so this request gets no follow-up there.
                ActivityCompat.requestPermissions(this, notifications, 1);
            } else {
                Timber.d("No Permission to request");
            }
        }
    }

    /**
     * Requests the full list of location permissions, not only the missing ones, plus the
     * notification permissions when any of them are missing. Request code 0 routes the result to
     * the restart or permissions-form logic in onRequestPermissionsResult.
     */
    private void onPermissionDialogConfirmed(String[] notifications, DialogInterface dialog, int which) {
        dialog.dismiss();
        List<String> permissions = new ArrayList<>(Arrays.asList(CasinoUtils.PermissionHelper.locationPermissions));
        // Missing notification permissions are requested together with the location ones.
        if (notifications != null && notifications.length > 0) {
            permissions.addAll(Arrays.asList(CasinoUtils.PermissionHelper.notificationPermissions));
        }
        ActivityCompat.requestPermissions(MainActivity.this, permissions.toArray(new String[0]), 0);
    }

    /** Prepare WebView to show webPage
     *
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    protected void setupWebView() {
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // Reads the default user agent and puts the app prefix before it: prefix P and default D
        // give "P D".
        settings.setUserAgentString(buildUserAgent());

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Lets http sub-resources load inside https pages instead of being blocked.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setSupportMultipleWindows(true);

        CookieManager cm = CookieManager.getInstance();
        // Third-party cookies are accepted for this WebView only, so embedded content from other
        // hosts can keep its cookies.
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new GameChromeClient(this, webView));
        webAppInterface =
                new WebAppInterface(getApplicationContext(), this, this);
        // The page's JavaScript reaches the methods of webAppInterface through the global object
        // window.AndroidFunction.
        webView.addJavascriptInterface(webAppInterface, "AndroidFunction");

        // Remote inspection of the page only in a debuggable build.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // When attribution parameters are still awaited, the forms are hidden and the page loaded
        // after a delay. onReceivedAFParams also calls hideLoadingForms, which removes the pending
        // delayed call, so whichever comes first cancels the timeout.
        if (AFUtils.shouldWaitForAF(getApplicationContext())) {
            Timber.d("waitAF");
            scheduleHideLoadingForms();
        } else {
            hideLoadingForms();
        }
    }

    private String buildUserAgent() {
        return String.format("%s %s", CasinoUtils.USER_AGENT_PREFIX, webView.getSettings().getUserAgentString());
    }

    private void scheduleHideLoadingForms() {
        // Wait in milliseconds before giving up on the attribution parameters: 3000 ms, so three
        // seconds.
        mainHandler.postDelayed(() -> hideLoadingForms(), 3000);
    }

    private void hideLoadingForms() {
        Timber.d("tryExecuteUrl");
        if (mainHandler != null) {
            // Removes every callback and message on mainHandler, not only the delayed hide. A
            // deep-link load still queued there is dropped too.
            mainHandler.removeCallbacksAndMessages(null);
        }
        // On API 23 and above with location access, it loads the main page and hides the
        // permissions form. Without access, only the loading form is hidden, so the permissions
        // form stays in front. Below API 23, it loads directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (CasinoUtils.PermissionHelper.hasAllLocationPermissions(getApplicationContext())) {
                runInBackground();
                if (permissionsForm != null) {
                    permissionsForm.setVisibility(View.GONE);
                }
            } else {
                if (loadingForm != null) {
                    loadingForm.setVisibility(View.GONE);
                }
            }
        } else {
            runInBackground();
        }
    }

    /**
     * A single-thread executor runs the task once. shutdown lets the queued task finish and then
     * lets the thread end.
     */
    private void runInBackground() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(createMainPageRunnable());
        executor.shutdown();
    }

    private Runnable createMainPageRunnable() {
        return () -> {
            loadMainPageOnUi();
        };
    }

    private void loadMainPageOnUi() {
        Handler handler = new Handler(Looper.getMainLooper());
        // buildMainPageUrl is evaluated here on the background thread, because the advertising id
        // lookup inside it must not run on the main thread. Only the resulting load is posted to
        // the UI thread.
        handler.post(createLoadUrlRunnable(buildMainPageUrl(getApplicationContext(), pushUrl)));
    }

    private Runnable createLoadUrlRunnable(final String url) {
        return () -> {
            loadUrl(url);
        };
    }

    /**
     * Consumes pushUrl and loads a non-empty URL, syncing session cookies first so they go with
     * the request. It then installs a new GameWebViewClient, which marks the main-page path as
     * done for startCasinoServices and onPause. Afterwards it starts cookie syncing, clears the
     * cookie store and resets the casino session.
     */
    private void loadUrl(String url) {
        pushUrl = null;
        if (webView != null && !TextUtils.isEmpty(url)) {
            CasinoUtils.syncSessionCookies(url);
            webView.loadUrl(url);
            pushUrl = null;
            gameWebViewClient = new GameWebViewClient(this, this);
            webView.setWebViewClient(gameWebViewClient);
        }
        CookieSyncManager.createInstance(this);
        cookieSyncManager = CookieSyncManager.getInstance();
        cookieSyncManager.startSync();
        clearCookies();
        initCasinoSession();
    }

    /** After init cookieSync manager clear all cookies in the app
     *
     */
    private void clearCookies() {
        android.webkit.CookieManager.getInstance().removeAllCookie();
        cookieSyncManager.sync();
    }

    /** Check for push Url
     *
     * @param intent
     * @return   true if the intent carries a push Url, false otherwise
     */
    private boolean extractPushUrl(Intent intent) {
        // All three conditions must hold: a non-empty URL extra, the boolean push flag set to
        // true, and a host equal to the main site's host. Otherwise pushUrl is left unchanged.
        if (intent.getExtras() != null) {
            String url = intent.getExtras().getString("com.resortscasino.proPUSH_URL");
            boolean isOneSignalPush = intent.getExtras().getBoolean("com.resortscasino.proPUSH_INTENT");
            if (!TextUtils.isEmpty(url) && isOneSignalPush && isMainSiteUrl(url)) {
                pushUrl = url;
                Timber.d("containsPushUrl : %s", pushUrl);
                return true;
            }
        }
        return false;
    }

    /** Checks that the Url is a web Url on the same host as the main site
     *
     * @param url
     * @return   true if the Url belongs to the main site host
     */
    private static boolean isMainSiteUrl(String url) {
        // The override base counts only when it is non-null, non-empty and not the literal text
        // "null"; otherwise the default base is used.
        String base = (SessionHolder.overrideBaseUrl != null && !SessionHolder.overrideBaseUrl.isEmpty()
                && !SessionHolder.overrideBaseUrl.equals("null")) ? SessionHolder.overrideBaseUrl : SessionHolder.defaultBaseUrl;
        // Only http and https URLs pass. Hosts are compared ignoring case, so a host written in
        // other letter case still matches, but a subdomain of the base host does not.
        if (base == null || !URLUtil.isNetworkUrl(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(base).getHost());
    }

    /**
     * Init Casino Api
     * Sets up the geo check and session managers once location access is available
     */
    private void initCasinoSession() {
        // With location access (or below API 23), it turns off the session dialog, clears the
        // license key, sets up the location provider and stops both the real-game and the
        // sportsbook location checks, so a newly loaded page starts with no check running. Any
        // exception from the managers is ignored, so loading carries on.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (CasinoUtils.PermissionHelper.hasAllLocationPermissions(getApplicationContext())) {
                    SessionDurationManager.getInstance().setDialogAllowed(false);
                    GeoCheckManager.getInstance().setLicenseKey(null);
                    GeoCheckManager.getInstance().setupVelveTec(this);
                    GeoCheckManager.getInstance().stopRealGameGeoCheck();
                    GeoCheckManager.getInstance().stopSportsBookGeoCheck();
                }
            } else {
                SessionDurationManager.getInstance().setDialogAllowed(false);
                GeoCheckManager.getInstance().setLicenseKey(null);
                GeoCheckManager.getInstance().setupVelveTec(this);
                GeoCheckManager.getInstance().stopRealGameGeoCheck();
                GeoCheckManager.getInstance().stopSportsBookGeoCheck();
            }
        } catch (Exception e) {
        }
    }

    /**
     * OneLink initialization process
     */
    private void registerAppsFlyerListener() {
        // Called on every onResume. The listener routes deferred deep links and direct app-open
        // links into one page-loading path.
        AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
            @Override
            public void onAttributionFailure(String s) {
                Timber.tag("AppsFlyer").d("error onAttributionFailure : %s", s);
            }

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Timber.tag("AppsFlyer").d("Conversion attribute: " + attrName + " = " + conversionData.get(attrName));
                // After getting resolve data, we check if this is first launch
                String status = Objects.requireNonNull(conversionData.get("af_status")).toString();
                // Only a non-organic install on its first launch that carries deep_link_value is
                // treated as a deferred deep link. All other cases are only logged.
                if (status.equals("Non-organic")) {
                    if (Objects.requireNonNull(conversionData.get("is_first_launch")).toString().equals("true")) {
                        Timber.d("Conversion: First Launch");
                        if (conversionData.containsKey("deep_link_value")) {
                            Timber.tag("AppsFlyer").d("Conversion: This is deferred deep linking.");
                            Map<String, String> cvdata = new HashMap<String, String>();
                            for (Map.Entry<String, Object> entry : conversionData.entrySet()) {
                                // Values are turned into strings so that onAppOpenAttribution can
                                // take the same map type. A null value becomes the text "null".
                                cvdata.put(entry.getKey(), String.valueOf(entry.getValue()));
                            }
                            onAppOpenAttribution(cvdata);
                        }
                    } else {
                        Timber.tag("AppsFlyer").d("Conversion: Not First Launch");
                    }
                } else {
                    Timber.tag("AppsFlyer").d("Conversion: This is an organic install.");
                }
            }

            @Override
            public void onConversionDataFail(String s) {
                Timber.tag("AppsFlyer").d("error getting conversion data: %s", s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                if (!attributionData.containsKey("is_first_launch")) {
                    Timber.tag("AppsFlyer").d("onAppOpenAttribution: This is NOT deferred deep linking");
                }
                for (String attrName : attributionData.keySet()) {
                    String deeplinkAttrData = attrName + " = " + attributionData.get(attrName);
                    Timber.tag("AppsFlyer").d("Deeplink attribute: %s", deeplinkAttrData);
                }
                Timber.tag("AppsFlyer").d("onAppOpenAttribution: Deep linking into %s", attributionData.get("deep_link_value"));
                // pushUrl is overwritten with the deep-link value even when that value is null or
                // fails the checks below.
                pushUrl = attributionData.get("deep_link_value");
                // The deep link must be a valid URL on the main site's host. Otherwise the default
                // base is loaded instead.
                if (pushUrl != null && URLUtil.isValidUrl(pushUrl) && isMainSiteUrl(pushUrl)) {
                    shouldLoadOneLink = true;
                    oneLinkUrl = pushUrl;
                    // Loads run on the UI thread through mainHandler. If hideLoadingForms empties
                    // that queue before the post runs, this load is dropped.
                    mainHandler.post(() -> loadPushUrl());
                } else {
                    mainHandler.post(() -> loadDefaultUrl());
                }
            }

            private void loadDefaultUrl() {
                // Passes the default base explicitly, which skips the OneLink and override
                // branches of buildMainPageUrl.
                loadUrlInWebView(buildMainPageUrl(getApplicationContext(), SessionHolder.defaultBaseUrl));
            }

            private void loadPushUrl() {
                // Reads pushUrl when the runnable runs, not when it was posted.
                loadUrlInWebView(buildMainPageUrl(getApplicationContext(), pushUrl));
            }
        });
    }

    /**
     * Restarts the activity once all location permissions have been granted
     */
    private void restartActivity() {
        // Finishes and restarts with the same intent and no animation, so onCreate runs again with
        // the permissions now granted and the managers start. Sticky location events are cleared
        // first so the new instance does not receive stale ones.
        CasinoUtils.clearStickyGeoEvents();
        if (permissionsForm != null) {
            permissionsForm.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);

        startActivity(intent);
        AFUtils.onPermissionsGranted(this);
    }

    /**
     * Base Url for building another Url to load
     * @param context
     * @param url
     * @return Url with different params for build
     */
    public static String buildMainPageUrl(Context context, String url) {
        Timber.d("buildMainPageUrl html_url : %s", url);
        StringBuilder sb = new StringBuilder();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String referrer = preferences.getString("main_page", null);

        if (referrer == null) {
            sb.append("nativeApp=true&");
            sb.append("deviceType=").append("AndroidPhone&");
            sb.append("deviceApp=").append(context.getPackageName()).append("&");
            sb.append("appVersion").append("=").append("5.7");
            AdvertisingIdClient.Info adInfo;
            try {
                // Google Play services throws IllegalStateException when this is called on the
                // main thread. That exception is caught, so a suffix built on the main thread has
                // no deviceId.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                if (adInfo != null) {
                    sb.append("&").append("deviceId").append("=").append(adInfo.getId());
                }
            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IllegalStateException e) {
                Timber.e(e, "AdvertisementIdError");
                e.printStackTrace();
            }

            String btag = AFUtils.getBtag(context);
            boolean isBtagLoaded = !TextUtils.isEmpty(btag);
            Timber.d("before check " + isBtagLoaded + " af_sub4 : " + btag);
            Timber.d("AFUtils.getBtag(context) : %s", btag);
            Timber.d("AFUtils.isBtagLoaded(context) : %s", AFUtils.isBtagLoaded(context));
            /** Btag are available **/
            if (isBtagLoaded) {
                Timber.d("trying to add value : %s", btag);
                sb.append("&").append("btag").append("=").append(btag);
                // Marks the btag as used. From then on the btag reaches later URLs only through
                // the cached suffix.
                AFUtils.onBtagApplied(context);
                Timber.d("btag was set : %s", btag);
            }

            String queryTracking = CasinoUtils.buildCustomerQuery(context.getApplicationContext());
            if (queryTracking != null) {
                sb.append("&").append(queryTracking);
            }
            // Saved so later calls skip the lookups until initViews or onReceivedAFParams clears
            // the key.
            referrer = sb.toString();
            Timber.d("Site suffix: %s", referrer);
            preferences.edit()
                    .putString("main_page", referrer)
                    .apply();
        }

        String baseUrl;
        if (!TextUtils.isEmpty(url)) {
            baseUrl = url;
        } else if (shouldLoadOneLink && (oneLinkUrl != null && !oneLinkUrl.isEmpty())) {
            baseUrl = oneLinkUrl;
            Timber.tag("AppsFlyer").d("Should load OneLink: %s", shouldLoadOneLink);
            Timber.tag("AppsFlyer").d("OneLink URL set is: %s", oneLinkUrl);
        } else if (SessionHolder.overrideBaseUrl != null && !SessionHolder.overrideBaseUrl.isEmpty() && !SessionHolder.overrideBaseUrl.equals("null")) {
            baseUrl = SessionHolder.overrideBaseUrl;
        } else {
            baseUrl = SessionHolder.defaultBaseUrl;
        }
        // The default base URL must be set when no other base applies, because a null base makes
        // contains throw NullPointerException.
        CasinoUtils.syncSessionCookies(baseUrl + (baseUrl.contains("?") ? "&" : "?") + referrer);
        return baseUrl + (baseUrl.contains("?") ? "&" : "?") + referrer;
    }

    /**
     * Hides every startup overlay once the page reports it has loaded. Because the event is
     * sticky, one posted before onStart is still delivered when the activity registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSplashOffEvent(PageLoadedEvent event) {
        View splashView = findViewById(R.id.view_slash);
        if (loadingForm != null) {
            loadingForm.setVisibility(View.GONE);
        }
        if (permissionsForm != null) {
            permissionsForm.setVisibility(View.GONE);
        }
        if (logoImage != null) {
            logoImage.setVisibility(View.GONE);
        }
        if (splashView != null) {
            splashView.setVisibility(View.GONE);
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLoadMainPage(LoadMainPage event) {
        // Removed after handling so the load is not repeated when the activity registers again.
        loadMainPage();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLoadUrl(LoadUrlEvent event) {
        // The URL is loaded without the host check that push intents get.
        loadUrlInWebView(event.getUrl());
        EventBus.getDefault().removeStickyEvent(event);
    }

    /** Handles a new intent: passes its extras on, loads a push Url if there is one,
     * otherwise loads the main page
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Also called from initViews with the launch intent, so first launch and later intents
        // share this path.
        Timber.d("Start onNewIntent");

        if (intent.getExtras() != null) {
            Timber.d("onNewIntent extras of OL not null ");
            // Any intent with extras is passed to PribeLixManager before the push URL is looked
            // at.
            PribeLixManager.getInstance().handleIntent(intent);
        }
        boolean shouldLoadUrl = true;
        // A push URL replaces the main-page load for this intent.
        if (extractPushUrl(intent)) {
            shouldLoadUrl = false;
            loadUrlInWebView(pushUrl);
            // The launch intent's push URL is left for the start's main-page load, which clears it.
            if (intent != getIntent()) {
                pushUrl = null;
            }
        }
        Timber.d("Start webView with html_url = %s", pushUrl);
        // Managers are started here only when they are not ready yet, which covers a first launch
        // before any onResume.
        if (!CasinoUtils.isManagersReady()) {
            startCasinoServices();
        }
        // Later getIntent calls, such as the one in restartActivity, see the newest intent.
        setIntent(intent);
        if (shouldLoadUrl) {
            loadMainPage();
        }
        super.onNewIntent(intent);
    }

    /**
     * On API 23 and above, it loads only with location access and logs any failure. Below API 23,
     * it checks webView for null instead. Either way it stops the real-game location check and
     * consumes pushUrl. It builds the URL on the calling thread.
     */
    private void loadMainPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (CasinoUtils.PermissionHelper.hasAllLocationPermissions(this)) {
                try {
                    GeoCheckManager.getInstance().stopRealGameGeoCheck();
                    webView.loadUrl(buildMainPageUrl(this, pushUrl));
                    pushUrl = null;
                } catch (Exception e) {
                    Timber.w(e, "Error in loadMainPage() we were caught");
                }
            }
        } else {
            GeoCheckManager.getInstance().stopRealGameGeoCheck();
            if (webView != null) {
                webView.loadUrl(buildMainPageUrl(this, pushUrl));
                pushUrl = null;
            }
        }
    }

    /**
     * Restores wide-viewport and overview settings before each load, syncs session cookies for the
     * URL and then dismisses the loading dialog through onShow. Does nothing once webView has been
     * destroyed.
     */
    public void loadUrlInWebView(@NonNull String url) {
        if (webView != null) {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            CasinoUtils.syncSessionCookies(url);
            webView.loadUrl(url);
            onShow();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (gameWebViewClient != null && webView != null) {
            // GameWebViewClient handles keys first. The default handling runs only when it returns
            // false.
            return gameWebViewClient.onKeyDown(webView, keyCode, event) || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the WebView file chooser
        if (requestCode == 100) {
            ValueCallback<Uri[]> callback = fileChooserCallback;
            if (callback == null) {
                return;
            }
            // parseResult gives null when the chooser was cancelled, and that null is still
            // delivered, because WebView expects one answer per chooser. The callback is then
            // cleared so it is never answered twice.
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its parent and its clients are removed before destroy, so
        // no callback reaches the finished activity. Setting the field to null makes the null
        // checks elsewhere skip it.
        RelativeLayout main = findViewById(R.id.main);
        main.removeView(webView);
        webView.removeAllViews();
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
        Timber.d("onDestroy() were called");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here and also in onRestart.
        isActivityVisible = false;
        Timber.d("onPause()");
        // Registered again by onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        // Session timers stop only if a main page was loaded and, on API 23 and above, location
        // access is held. Failures from pausing the location check are ignored.
        if (gameWebViewClient != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (CasinoUtils.PermissionHelper.hasAllLocationPermissions(getApplicationContext())) {
                    SessionDurationManager.getInstance().stopTimers();
                }
            } else {
                SessionDurationManager.getInstance().stopTimers();
            }
        } else {
            Timber.d("mGameWebViewClient == null or \nWe look forward to when the user gives permission(API=23).");
        }
        try {
            GeoCheckManager.getInstance().pauseGeoCheck();
        } catch (Exception e) {
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isActivityVisible = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is set to follow the sensor on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (appTracker != null) {
            appTracker.onActivityResumed(this);
        }
        webView.onResume();
        String url = webView.getUrl();
        if (url != null) {
            CasinoUtils.syncSessionCookies(url);
        }
        // resumeTimers resumes JavaScript timers for every WebView in the process, not only this
        // one.
        webView.resumeTimers();

        // Above API 30, the user may grant only approximate location. A toast then asks for
        // precise location, unless a permission request is still pending.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (!CasinoUtils.PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!AFUtils.isPermissionCheckPending(getApplicationContext())) {
                    Toast.makeText(this, getString(R.string.precise_location), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

        // Each resume restarts the services, registers the push receiver and the attribution
        // listener, and starts a Sentry session, which onStop ends.
        startCasinoServices();
        if (pushReceiver == null) {
            pushReceiver = new PushReceiver();
        }

        // A local broadcast stays inside this app. The reload action makes PushReceiver load the
        // URL it carries.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("com.resortscasino.pro.IMMEDIATELY_RELOAD_URL"));
        registerAppsFlyerListener();
        Sentry.startSession();
    }

    @Override
    protected void onStop() {
        // Subscribers receive events only between onStart and onStop. Sticky events posted while
        // the activity is stopped arrive at the next register.
        EventBus.getDefault().unregister(this);
        super.onStop();
        wasStopped = true;
        if (appTracker != null) {
            appTracker.onActivityStopped(this);
        }
        // The tax scheduler is stopped whenever the activity leaves the foreground.
        TaxEventsSchedulerService.stopTaxService(this);
        Sentry.endSession();
    }

    /**
     * Saves the state of the webView into the bundle
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView web = findViewById(R.id.webview);
        // Writes the WebView's back/forward history into the bundle.
        web.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering delivers any pending sticky events to the subscribers at once.
        EventBus.getDefault().register(this);
        if (appTracker != null) {
            appTracker.onActivityStarted(this);
        }
        // On a return from the background during a game, it reloads the session (when location
        // access allows) and shows the reconnect dialog. wasStopped stays true when not in a game,
        // so a later start during a game still counts.
        if (wasStopped && SessionDurationManager.getInstance().isInGame()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (CasinoUtils.PermissionHelper.hasAllLocationPermissions(getApplicationContext())) {
                    SessionDurationManager.getInstance().reloadSession();
                }
            } else {
                SessionDurationManager.getInstance().reloadSession();
            }
            showReconnectDialog();
            wasStopped = false;
        }
    }

    @Override
    public void onGeoMessage(String message) {
        Timber.d("recieveGeoCheckResponse: %s", message);
        // new Handler() binds to the calling thread's looper, so the caller needs one. After one
        // second the script is run on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // message is put in as the second argument of CustomEvent, so it must
                            // be JavaScript object text. Message {"detail":1} gives
                            // window.dispatchEvent(new
                            // CustomEvent('portal.nativeMessage',{"detail":1})).
                            String js = "javascript:" +
                                    "window.dispatchEvent(new CustomEvent('portal.nativeMessage'," +
                                    message + "))";
                            webView.loadUrl(js);
                        }
                    });
                }
            }
        }, 1000);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public void onReceivedAFParams(AFParamsEvent event) {
        if (event != null) {
            Timber.d("Received af_sub4 : " + event.getAfSub4() + ", from app : " + AFUtils.getBtag(this));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Storing null removes the key, and commit writes it at once, so the rebuild started
            // by hideLoadingForms below includes the btag that has now arrived.
            preferences.edit().putString("main_page", null).commit();
            // Also cancels the pending three-second timeout posted by scheduleHideLoadingForms.
            hideLoadingForms();
            EventBus.getDefault().removeStickyEvent(event);
            Timber.d("onAFreceivedParams  done");
        } else {
            Timber.d("Something went wrong. af_sub4 wrong or params failed received or we already have btag");
        }

    }

    /**
     * Restarts the activity when all location permissions were granted,
     * otherwise remembers whether to ask again and shows the permissions form
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Only the combined location request (code 0) is handled. The notification-only request
        // (code 1) is ignored here.
        if (requestCode == 0) {
            if (AFUtils.isPermissionCheckPending(this)) {
                AFUtils.clearPermissionCheckPending(this);
            }
            // Checking if the user granted access to the geolocation.
            if (CasinoUtils.PermissionHelper.hasAllLocationPermissions(getApplicationContext())) {
                // When every location permission is granted, the activity restarts so the managers
                // start cleanly.
                restartActivity();
            } else {
                // Saves whether the permission dialog may be shown again. False means some
                // permission has no rationale to show, so requestPermissions skips its dialog next
                // time.
                if (MainActivity.arePermissionsRationaleOk(permissions, this)) {
                    PreferenceManager
                            .getDefaultSharedPreferences(this)
                            .edit()
                            .putBoolean("PERMISSION", true)
                            .apply();
                } else {
                    PreferenceManager
                            .getDefaultSharedPreferences(this)
                            .edit()
                            .putBoolean("PERMISSION", false)
                            .apply();
                }
                if (permissionsForm != null) {
                    permissionsForm.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Checks whether a rationale should be shown for every given permission
     *
     * @param permissions
     * @param activity
     * @return true if a rationale should be shown for all permissions, otherwise return false
     */
    public static boolean arePermissionsRationaleOk(String[] permissions, Activity activity) {
        // Returns true for an empty array. shouldShowRequestPermissionRationale is false for a
        // permission never asked for or refused for good. So two permissions with results true and
        // false give false.
        for (String p : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An inner class, so it can call this activity's loadUrlInWebView. It acts only on broadcasts
     * that carry a non-empty push URL extra.
     */
    public class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.hasExtra("com.resortscasino.proPUSH_URL")) {
                PribeLixManager.getInstance().handleIntent(intent);
                String url = intent.getExtras().getString("com.resortscasino.proPUSH_URL");
                if (!TextUtils.isEmpty(url)) {
                    loadUrlInWebView(url);
                }
            }
        }
    }

    /**
     * Removes all webView cookies on start
     */
    public void clearCookiesOnStart(Context ctx) {
        // createInstance is kept for older platforms. removeAllCookies runs asynchronously, and
        // with a null callback there is no signal when it ends.
        android.webkit.CookieSyncManager.createInstance(ctx);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
    }

    /**
     * Reuses the dialog already attached under its tag, and shows it only if it is not added yet.
     * show can throw once the activity's state is saved; that exception is caught and logged.
     */
    public void showReconnectDialog() {
        ReconnectDialog dialog =
                (ReconnectDialog) getSupportFragmentManager()
                        .findFragmentByTag(ReconnectDialog.getDialogTag());
        if (dialog == null) {
            dialog = new ReconnectDialog();
        }
        if (!dialog.isAdded() && !dialog.isVisible()) {
            Timber.d("ReconnectDialog is show");
            try {
                dialog.show(getSupportFragmentManager(), ReconnectDialog.getDialogTag());
                Timber.d("ReconnectDialog is show");
            } catch (Exception e) {
                e.printStackTrace();
                Timber.d("Exception - getFragmentManager(): Activity has been destroyed");
            }
        }
    }

    @Override
    public void onCancel() {
        // The loading dialog appears only on a connected mobile network. On Wi-Fi or with no
        // connection nothing is shown.
        if (isNetworkAvailable(getApplicationContext())) {
            ConnectivityManager cm =
                    (ConnectivityManager) getApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                LoadingDialog dialog =
                        (LoadingDialog) getSupportFragmentManager()
                                .findFragmentByTag(LoadingDialog.getDialogTag());
                if (dialog == null) {
                    dialog = new LoadingDialog();
                }

                if (!dialog.isAdded() && !dialog.isVisible()) {
                    try {
                        dialog.show(getSupportFragmentManager(), LoadingDialog.getDialogTag());
                        Timber.d("LoadingDialog is show");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Timber.d("Exception - getFragmentManager(): Activity has been destroyed");
                    }
                }
            }
        }
    }

    /**
     * Check the internet connection; if it is unavailable, then show the no internet dialog
     */
    @Override
    public void onConfirm() {
        // Shows the no-internet dialog only when no active network is connected, and only if it is
        // not already added.
        if (!isNetworkAvailable(getApplicationContext())) {
            NoInternetDialog noInternetDialog =
                    (NoInternetDialog) getSupportFragmentManager().findFragmentByTag(NoInternetDialog.getDialogTag());
            if (noInternetDialog == null) {
                noInternetDialog = new NoInternetDialog();
            }
            if (!noInternetDialog.isAdded() && !noInternetDialog.isVisible()) {
                try {
                    noInternetDialog.show(getSupportFragmentManager(), NoInternetDialog.getDialogTag());
                    Timber.d("NoConnectionDialog is show");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void hideNoConnectionDialog() {
        NoInternetDialog noInternetDialog =
                (NoInternetDialog) getSupportFragmentManager().findFragmentByTag(NoInternetDialog.getDialogTag());
        if (noInternetDialog != null && noInternetDialog.isAdded()) {
            Timber.d("NoConnection dialog is hidden");
            noInternetDialog.dismiss();
            // Also dismisses the loading dialog.
            onShow();
        }
    }

    @Override
    public void onClose() {
        ReconnectDialog reconnectDialog =
                (ReconnectDialog) getSupportFragmentManager().findFragmentByTag(ReconnectDialog.getDialogTag());
        if (reconnectDialog != null && reconnectDialog.isAdded()) {
            Timber.d("ReconnectDialog is hidden");
            reconnectDialog.dismiss();
        }
    }

    @Override
    public void onShow() {
        LoadingDialog loadingDialogue =
                (LoadingDialog) getSupportFragmentManager().findFragmentByTag(LoadingDialog.getDialogTag());
        if (loadingDialogue != null && loadingDialogue.isAdded()) {
            Timber.d("Loading dialog is hidden");
            loadingDialogue.dismiss();
        }
    }

    public void hideGeoCheckDialog() {
        GeoLocationDialog geoCheckDialog =
                (GeoLocationDialog) getSupportFragmentManager().findFragmentByTag(GeoLocationDialog.getDialogTag());
        if (geoCheckDialog != null && geoCheckDialog.isAdded()) {
            Timber.d("GeoCheck dialog is hidden");
            geoCheckDialog.dismiss();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGeoCheckSuccessEvent(GeoCheckSuccessEvent serviceEvent) {
        // Loads the URL from the event only when it is non-empty. The sticky event is removed in
        // both cases.
        if (serviceEvent != null && !TextUtils.isEmpty(serviceEvent.getUrl())) {
            loadUrlInWebView(serviceEvent.getUrl());
        } else {
            Timber.w("onGeoCheckSuccessEvent received url null or empty");
        }
        if (serviceEvent != null) {
            EventBus.getDefault().removeStickyEvent(serviceEvent);
        }
    }

    @Override
    public void onStartGeoCheck() {
        // When enterRealGame(true) returns false, the location dialog is shown through onRetry.
        if (GeoCheckManager.getInstance().enterRealGame(true)) {
            return;
        }
        onRetry();
    }

    @Override
    public void onStopGeoCheck() {
        // Stops the sportsbook check only when neither a real game nor the sportsbook is active.
        if (!GeoCheckManager.getInstance().isInRealGame() &&
                !GeoCheckManager.getInstance().isInSportsBook()) {
            GeoCheckManager.getInstance().stopSportsBookGeoCheck();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDismissGeoDialogEvent(DismissGeoDialogEvent event) {
        hideGeoCheckDialog();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDismissPopUpEvent(DismissPopUpEvent event) {
        // Dismisses the session-duration popup.
        onTimeout();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onRetry() {
        GeoLocationDialog geoDialog =
                (GeoLocationDialog) getSupportFragmentManager()
                        .findFragmentByTag(GeoLocationDialog.getDialogTag());
        if (geoDialog == null) {
            geoDialog = new GeoLocationDialog();
        } else {
            Timber.d("GeoCheck was got from fragmentManager and was shown");
        }
        // Shows the location dialog only if it is not already added or visible, so repeated
        // retries do not stack copies.
        if (!geoDialog.isVisible() && !geoDialog.isAdded()) {
            try {
                geoDialog.show(getSupportFragmentManager(), GeoLocationDialog.getDialogTag());
                Timber.d("GeoCheckPopUpDialog dialog shown");
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("Exception - getFragmentManager(): Activity has been destroyed");
            }
        }
    }

    @Override
    public void onTimeout() {
        PopUpDialog popUpDialog =
                (PopUpDialog) getSupportFragmentManager()
                        .findFragmentByTag(PopUpDialog.getDialogTag());
        if (popUpDialog != null && popUpDialog.isAdded()) {
            Timber.d("Session duration dialog is hidden");
            popUpDialog.dismiss();
        }
    }

    @Override
    public void onErrorCode(int code, String url) {
        // The error code is only logged. Every code stops the location check, pauses the session,
        // closes both dialogs and loads the given URL.
        GeoCheckManager.getInstance().stopRealGameGeoCheck();
        SessionDurationManager.getInstance().pauseSession();
        hideGeoCheckDialog();
        onTimeout();
        Timber.w("Error code on website %s", code);
        loadUrlInWebView(url);
    }

    @Override
    public void showAction(View.OnClickListener listener, long startGameTime, String sessionKey) {
        PopUpDialog popUpDialog =
                (PopUpDialog) getSupportFragmentManager()
                        .findFragmentByTag(PopUpDialog.getDialogTag());

        GeoLocationDialog geoDialog =
                (GeoLocationDialog) getSupportFragmentManager()
                        .findFragmentByTag(GeoLocationDialog.getDialogTag());
        // The session popup is held back while the location dialog is visible.
        if (geoDialog != null && geoDialog.isVisible()) {
            Timber.d("GeoCheckPopUpDialog is showing, disabled display sessionDuration dialogue");
            return;
        }

        // Start time, session key, client time and listener are set only when the dialog is
        // created. A dialog found by tag keeps its first values, and the observers are added only
        // once.
        if (popUpDialog == null) {
            popUpDialog = new PopUpDialog();
            popUpDialog.setStartGameTime(startGameTime);
            popUpDialog.setSessionKey(sessionKey);
            popUpDialog.setClientTime(clientTime);
            popUpDialog.setButtonListener(listener);

            SessionDurationManager.getInstance().getSessionTimeObservable().addObserver(popUpDialog);
            SessionDurationManager.getInstance().getSessionInfo().addObserver(popUpDialog);
            Timber.d("Session duration dialog created");
        }

        // Shown only while a game is in progress and the dialog is not yet added.
        if (SessionDurationManager.getInstance().isInGame() && !popUpDialog.isVisible() && !popUpDialog.isAdded()) {
            try {
                popUpDialog.show(getSupportFragmentManager(), PopUpDialog.getDialogTag());
                Timber.d("Session duration dialog shown");
            } catch (Exception e) {
                e.printStackTrace();
                Timber.d("Exception - getFragmentManager(): Activity has been destroyed");
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRealityCheck(@NonNull RealityCheckResponse info) {
        FragmentTransaction fTransaction = getSupportFragmentManager()
                .beginTransaction();
        // Shares the TaxIpActionDialog tag with onTaxIpSwitching, so only one of these dialogs
        // shows at a time. The early return keeps the sticky event, so it is delivered again at
        // the next registration.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(TaxIpActionDialog.TAG);
        if (frag != null && frag.isVisible()) {
            Timber.d("Reality fragment is already showed! \n");
            return;
        }
        // getLosses fills the wager line. Duration 30 and losses 5 give "Session duration:
        // 30\nWager amount: 5".
        String sessionDuration = "Session duration: " + info.getSession_duration();
        String wagerAmount = "Wager amount: " + info.getLosses();
        String message = sessionDuration + "\n" + wagerAmount;

        Bundle args = new Bundle();
        args.putString("com.resortscasino.pro.TAX_IP_ACTION_FRAGMENT_MESSAGE", message);
        DialogFragment taxIpActionFragment = TaxIpActionDialog.newInstance();
        taxIpActionFragment.setArguments(args);
        taxIpActionFragment.setCancelable(false);
        taxIpActionFragment.show(fTransaction, TaxIpActionDialog.TAG);
        EventBus.getDefault().removeStickyEvent(info);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTaxEvent(TaxEvent taxEvent) {
        String buttonText = taxEvent.getButtonText();
        String message = taxEvent.getMessage();
        String url = taxEvent.getUrl();
        String from = taxEvent.getFrom();

        // Fields are checked only for events from "TaxRequestData", compared ignoring case. An
        // event from that source with an empty message, button text or URL is dropped; events from
        // other sources are shown even with empty fields.
        if (from != null && !from.equalsIgnoreCase("") && from.equalsIgnoreCase("TaxRequestData")) {
            if (TextUtils.isEmpty(message) || TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(url)) {
                Timber.d("Error while getting tax event data! \n" + taxEvent.toString());
                EventBus.getDefault().removeStickyEvent(taxEvent);
                return;
            }
        }

        FragmentTransaction fTransaction = getSupportFragmentManager()
                .beginTransaction();

        Fragment frag = getSupportFragmentManager().findFragmentByTag(TaxEventDialog.TAG);

        // When the tax dialog is already visible, it returns without removing the sticky event,
        // which is delivered again at the next registration.
        if (frag != null && frag.isVisible()) {
            Timber.d("TaxEvents fragment is already showed! \n");
            return;
        }

        Bundle args = new Bundle();
        args.putString("com.resortscasino.pro.TAX_FRAGMENT_BUTTON_TEXT", taxEvent.getButtonText());
        args.putString("com.resortscasino.pro.TAX_FRAGMENT_MESSAGE", taxEvent.getMessage());
        args.putString("com.resortscasino.pro.TAX_FRAGMENT_URL", taxEvent.getUrl());
        args.putString("from", taxEvent.getFrom());
        args.putString("mSessionKey", taxEvent.getSessionKey());

        DialogFragment taxFragment = TaxEventDialog.newInstance();
        taxFragment.setArguments(args);
        taxFragment.setCancelable(false);
        taxFragment.show(fTransaction, TaxEventDialog.TAG);
        EventBus.getDefault().removeStickyEvent(taxEvent);
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTaxIpSwitching(@NonNull MessageUpdate update) {
        Timber.d("Received SessionIPAction is: " + update.getCode());
        // 1 means the session has to be terminated
        if (update.getCode() == 1) {
            Timber.d("Received SessionIPAction is Terminate. Start terminate session( using url: " + update.getUrl() + " ) and show dialog");

            FragmentTransaction fTransaction = getSupportFragmentManager()
                    .beginTransaction();

            Fragment frag = getSupportFragmentManager().findFragmentByTag(TaxIpActionDialog.TAG);

            if (frag != null && frag.isVisible()) {
                Timber.d("TaxIpActionFragment fragment is already showed! \n");
                return;
            }

            Bundle args = new Bundle();
            args.putString("com.resortscasino.pro.TAX_IP_ACTION_FRAGMENT_MESSAGE", update.getMessage());

            DialogFragment taxIpActionFragment = TaxIpActionDialog.newInstance();
            taxIpActionFragment.setArguments(args);
            taxIpActionFragment.setCancelable(false);
            taxIpActionFragment.show(fTransaction, TaxIpActionDialog.TAG);

            // The termination URL loads after the non-cancelable dialog is shown.
            loadUrlInWebView(update.getUrl());
        }
        EventBus.getDefault().removeStickyEvent(update);
    }

    @Override
    public void onMessage(String title, String message) {
        Timber.w("Error title " + title + ". Message: " + message);
        // The session pauses and the real-game location check stops before the error dialog
        // appears.
        SessionDurationManager.getInstance().pauseSession();
        GeoCheckManager.getInstance().stopRealGameGeoCheck();
        ErrorDialog errorDialogue =
                (ErrorDialog) getSupportFragmentManager()
                        .findFragmentByTag(ErrorDialog.getDialogTag());
        // The click listener is set only when the dialog is created. A click loads the main page
        // and dismisses the location, session, no-internet and loading dialogs.
        if (errorDialogue == null) {
            errorDialogue = new ErrorDialog();
            errorDialogue.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadMainPage();
                    hideGeoCheckDialog();
                    onTimeout();
                    hideNoConnectionDialog();
                    onShow();
                }
            });
        }
        // Title and message are updated even on a reused dialog, and it is shown only when not
        // visible.
        errorDialogue.setTitleAndDate(title, message);
        if (!errorDialogue.isVisible()) {
            errorDialogue.show(getSupportFragmentManager(), ErrorDialog.getDialogTag());
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onBackToLobbyDialog(@NonNull BackToLobbyEvent event) {
        Timber.d("onBackToLobbyDialog");
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        // The tag is the dialog class's simple name. A visible copy stops a second one and leaves
        // the sticky event in place.
        Fragment prev = getSupportFragmentManager().findFragmentByTag(BackToLobbyDialog.class.getSimpleName());
        if (prev != null && prev.isVisible()) {
            Timber.d(" fragment is already showed!");
            return;
        }
        DialogFragment backToLobbyFragment = BackToLobbyDialog.newInstance();
        backToLobbyFragment.setCancelable(false);
        backToLobbyFragment.show(transaction, BackToLobbyDialog.class.getSimpleName());
        // Location-check timers are reset after the lobby dialog is shown.
        GeoCheckManager.getInstance().resetGeoCheckTimers();
        EventBus.getDefault().removeStickyEvent(event);
    }

}
