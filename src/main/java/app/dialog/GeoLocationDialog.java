/*
 * Runs a location check in a dialog that shows a bundled HTML page in a WebView. Creating the
 * fragment starts the check in GeoCheckManager and marks the user as not in game; the button loads
 * the main page, and finishGeoCheck marks the user in game, stops both checks and pauses the
 * session. Each resume arms a 15-second timer that swaps in a timeout page unless the dialog was
 * dismissed, and Back stops the real-game check and loads the main page. showPage and loadUrl let
 * other code change the page once the views are set up.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.jalvatro.GeoCheckManager;
import com.jalvatro.MainActivity;
import com.jalvatro.SessionDurationManager;
import com.jalvatro.net.models.LoadUrlEvent;
import com.resortscasino.pro.R;

import java.util.concurrent.TimeUnit;

import app.net.SessionHolder;
import org.greenrobot.eventbus.EventBus;
import timber.log.Timber;

public class GeoLocationDialog extends BaseDialog {

    private WebView webView;
    /**
     * Set by dismiss and cleared by onResume; the timeout runnable reads it to skip the timeout
     * page once the dialog is closed.
     */
    private volatile boolean dismissed = false;

    private void setupViews() {
        View rootView = getView();
        if (rootView == null)
            return;

        final Button startRealGame = rootView.findViewById(R.id.dialog_button);
        startRealGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main page URL is built with SessionHolder.defaultBaseUrl here, but with a null
                // cookie on Back.
                EventBus.getDefault().post(new LoadUrlEvent(MainActivity.buildMainPageUrl(getActivity(), SessionHolder.defaultBaseUrl)));

                finishGeoCheck();
            }
        });

        webView = rootView.findViewById(R.id.dialog_web_view);
        webView.loadUrl(GeoPage.GEO_LOCATION.url);
    }

    /**
     * Dismisses first, then updates GeoCheckManager and SessionDurationManager; the manager calls
     * still run when dismiss skips the close because the fragment is detached.
     */
    private void finishGeoCheck() {
        dismiss();
        GeoCheckManager.getInstance().setUserInGame(true);
        GeoCheckManager.getInstance().stopRealGameGeoCheck();
        GeoCheckManager.getInstance().stopSportsBookGeoCheck();
        SessionDurationManager.getInstance().pauseSession();
    }

    /**
     * Closes with state loss allowed, and only while attached to an activity and added, so a call
     * while detached only sets the flag.
     */
    @Override
    public void dismiss() {
        dismissed = true;
        if (getActivity() != null) {
            if (isAdded())
                super.dismissAllowingStateLoss();
        }
    }

    public enum GeoPage {
        GEO_LOCATION("file:///android_asset/geocheck.html"),
        GEO_CHECK_TIME_OUT("file:///android_asset/geocheck_timeout.html");

        private String url;

        GeoPage(String url) {
            this.url = url;
        }
    }

    public void showPage(GeoPage geoPage) {
        loadUrl(geoPage.url);
    }

    /**
     * Posts to the UI thread because WebView must be used there; webView is assigned in
     * setupViews, which runs from onActivityCreated, so this needs that step to have happened.
     */
    public void loadUrl(final String url) {
            if (getActivity() == null)
                return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStyle();
        GeoCheckManager.getInstance().startGeoCheck("Launch");
        GeoCheckManager.getInstance().setUserInGame(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.web_view_pop_up_dialog, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resetting the flag lets a dialog resumed after a pause get a fresh timeout; each resume
        // posts its own delayed check.
        dismissed = false;

        //Set logic for geo check timeout
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dismissed) {
                    Timber.d("GeoCheck took much more time as it use to. Show this page in DialogFragment");
                    showPage(GeoPage.GEO_CHECK_TIME_OUT);
                }
            }
        }, TimeUnit.SECONDS.toMillis(15));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {

                // The listener gets both the key down and the key up: act once, on the up.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    GeoCheckManager.getInstance().stopRealGameGeoCheck();
                    EventBus.getDefault().post(new LoadUrlEvent(MainActivity.buildMainPageUrl(getActivity(), null)));
                }
                // Returning false leaves the key unconsumed, so the dialog's default Back handling
                // still runs after this.
                return false;
            }
        });
    }

    public static String getDialogTag() {
        return "GEO_LOCATION_DIALOG";
    }
}
