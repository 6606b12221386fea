/*
 * Full-screen dialog that shows a bundled geolocation page in a WebView while a real-play geo
 * check runs, and switches to a timeout page if the check is still running after fifteen seconds.
 * Each onResume starts the check and posts the timeout on a main-thread Handler; dismiss sets
 * isCanceled, so a pending timeout then does nothing. The back key and the dialog button both stop
 * the check and post a LoadUrlEvent for the main page on the EventBus. The button also dismisses
 * the dialog, marks the user as in game and pauses the session.
 */
package com.jalvatro.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.jalvatro.GeoCheckManager;
import com.jalvatro.MainActivity;
import com.jalvatro.R;
import com.jalvatro.SessionDurationManager;
import app.net.SessionHolder;
import com.jalvatro.net.models.LoadUrlEvent;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class GeoCheckPopUpDialog extends DialogFragment {

    private static final Logger logger = Logger.getLogger(DialogFragment.class);

    private final boolean D = false;

    private WebView mInWebView;

    /**
     * Written by dismiss and read by the timeout runnable; once true, a pending timeout leaves the
     * page unchanged until the next onResume clears it.
     */
    private volatile boolean isCanceled = false;
    /**
     * 15000 ms, counted from each onResume until the timeout page is shown.
     */
    private long GEO_CHECK_TIMEOUT = TimeUnit.SECONDS.toMillis(15);
    /**
     * Runs the timeout on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //this is to track back button press
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Key events arrive for both down and up: act once, on the up. Returning false
                // keeps the default back handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    GeoCheckManager.getInstance().stopRealGameGeoCheck();
                    // Back passes a null base URL to buildMainPageUrl, while the dialog button
                    // passes SessionHolder.defaultBaseUrl.
                    EventBus.getDefault().post(new LoadUrlEvent(MainActivity.buildMainPageUrl(getActivity(), null)));
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.web_view_pop_up_dialog, null);
        Button mButtonBack = (Button) v.findViewById(R.id.dialog_button);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LoadUrlEvent(MainActivity.buildMainPageUrl(getActivity(), SessionHolder.defaultBaseUrl)));
                // pause dismisses first, which sets isCanceled and so keeps a pending timeout from
                // loading its page.
                pause();
            }
        });
        mInWebView = (WebView) v.findViewById(R.id.dialog_web_view);
        // The geolocation page loads as soon as the view is created; onResume only starts the
        // check and the timer.
        mInWebView.loadUrl(TemplatePage.GEO_LOCATION.url);

        return v;
    }

    private void pause() {
        dismiss();
        GeoCheckManager.getInstance().setUserInGame(true);
        GeoCheckManager.getInstance().stopRealGameGeoCheck();
        SessionDurationManager.getInstance().pauseSession();
    }

    @Override
    public void onResume() {
        super.onResume();

        GeoCheckManager.getInstance().startGeoCheck("RealPlayLaunch");
        // Reset here so that, after a dismiss, the timeout of a resumed dialog can fire again.
        isCanceled = false;
        // Drops the timeout of an earlier resume, so the timeout counts from this one.
        mHandler.removeCallbacksAndMessages(null);
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isCanceled) {
                    logger.info("GeoCheck took much more time as it use to. Show this page in DialogFragment");
                    // Loads the timeout page into the same WebView; the dialog stays open.
                    show(TemplatePage.GEO_CHECK_TIME_OUT);
                }
            }
        };
        mHandler.postDelayed(mRunnable, GEO_CHECK_TIMEOUT);
    }

    public void show(final TemplatePage page) {
       show(page.url);
    }

    public void show(final String url) {
        // Does nothing once the fragment is detached, and moves to the UI thread because WebView
        // calls must run there, so callers may use it from any thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInWebView.loadUrl(url);
                }
            });
        }
    }

    @Override
    public void dismiss() {
        isCanceled = true;
        // Dismissing with state loss allowed works even after the activity saved its state; when
        // the fragment is not attached, only the flag is set.
        if (getActivity() != null && isAdded()) {
            super.dismissAllowingStateLoss();
        }
    }

    public static String getTagValue() {
        return "GEO_LOCATION_DIALOG";
    }

    /**
     * Asset URLs for the two pages this dialog loads into its WebView.
     */
    public static enum TemplatePage {
        GEO_LOCATION("file:///android_asset/geocheck.html"),
        GEO_CHECK_TIME_OUT("file:///android_asset/geocheck_timeout.html");

        private String url;
        TemplatePage(String url) {
            this.url = url;
        }
    }
}
