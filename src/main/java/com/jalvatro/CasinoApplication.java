package com.jalvatro;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.appsflyer.AppsFlyerLib;
import com.resortscasino.pro.R;

import app.events.LifecycleDispatcher;
import app.tracking.EventListener;
import attribution.AFSetup;
import io.sentry.Sentry;
import sdk.core.PribeLixSdk;
import sdk.core.SdkOptions;
import timber.log.Timber;

/**
 * The app's start: plants the logger, starts AppsFlyer, Sentry and the push SDK, and holds the
 * tracker dispatcher that lifecycle steps, page URLs and the page's XHR URLs are fed to.
 * It also gives WorkManager its configuration, so WorkManager starts on first use.
 */
public class CasinoApplication extends Application implements Configuration.Provider {
    /** AppsFlyer dev key placeholder; the real key is not part of the sources. */
    private static final String AF_DEV_KEY = "AF_DEV_KEY";
    /** Push platform app key placeholder; the real key is not part of the sources. */
    private static final String PUSH_APP_KEY = "PUSH_APP_KEY";

    private EventListener eventListener;

    /** Receiver of the URLs the WebView client sees. */
    public interface UrlClient {
        /** @param url a page URL */
        void handleUrl(String url);
    }

    /** Receiver of the URLs of the page's XHR requests. */
    public interface AjaxClient {
        /** @param url an absolute request URL */
        void sendRequest(String url);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        eventListener = LifecycleDispatcher.create(this);
        AFSetup.attach(this);
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, null, this);
        AppsFlyerLib.getInstance().start(this);
        // No DSN is set, so Sentry stays disabled.
        Sentry.init(options -> options.setDsn(""));
        SdkOptions options = new SdkOptions();
        options.setAppKey(PUSH_APP_KEY);
        options.setStatusBarIconRes(R.drawable.ic_stat_notification);
        options.setInterstitialActivityClass(MainActivity.class);
        new PribeLixSdk(this, options);
    }

    /** @return the trackers' dispatcher */
    public EventListener getEventListener() {
        return eventListener;
    }

    /** @return where the WebView client's URLs go: the trackers' URL events */
    public UrlClient getClient() {
        return url -> eventListener.onUrlChanged(url);
    }

    /** @return where the page's XHR URLs go: the trackers' URL events */
    public AjaxClient getAjaxClient() {
        return url -> eventListener.onUrlChanged(url);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /** The app logs through Timber only: there are no per-process log files to clear. */
    public static void clearAllLoggers() {
    }
}
