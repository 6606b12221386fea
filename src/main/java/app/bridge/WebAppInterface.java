/*
 * Exposes methods to page JavaScript in a WebView. ajaxCallback turns a page-supplied path into a
 * full address under the base URL, sends it through the application's ajax client and syncs
 * session cookies for it. goToLobby confirms the dialog and posts a sticky lobby event.
 * postMessage hands JSON messages to the main thread, where start and stop requests for the
 * geolocation check update GeoCheckManager and call the GeoCheckCallback.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.net.SessionHolder;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalvatro.CasinoApplication;
import com.jalvatro.CasinoUtils;
import com.jalvatro.GeoCheckManager;
import com.jalvatro.model.GeoResponseMsg;
import com.jalvatro.net.models.LoadMainPage;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class WebAppInterface {
    private GeoCheckCallback geoListener;
    private GeoDialogListener dialogListener;
    private Context context;
    /** The page calls this bridge on a WebView thread; dialogs and checks run on the main thread. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebAppInterface(Context context, GeoDialogListener dialogListener, GeoCheckCallback geoCheckCallback) {
        this.dialogListener = dialogListener;
        this.context = context;
        this.geoListener = geoCheckCallback;
    }

    @JavascriptInterface
    public void ajaxCallback(String response) {
        String extra = "";

        // Relative responses get the base URL without its trailing slash
        if(!response.startsWith(SessionHolder.BASE_URL)){
            // With a base URL B ending in "/", a response "/games" becomes B without its slash
            // plus "/games", which passes the check below, while "games" becomes a string that no
            // longer starts with B and is ignored.
            extra = SessionHolder.BASE_URL.substring(0, SessionHolder.BASE_URL.length()-1);
        }
        // Requests are only sent to addresses below the base URL
        if(!(extra + response).startsWith(SessionHolder.BASE_URL)){
            Timber.w("ajaxCallback ignored url outside base url");
            return;
        }
        ((CasinoApplication)context).getAjaxClient().sendRequest(extra + response);

        CasinoUtils.syncSessionCookies(extra + response);
    }
    @JavascriptInterface
    public void goToLobby(){
        mainHandler.post(dialogListener::onConfirm);
        // Posted as sticky so a subscriber that registers later still receives it; this runs on
        // the calling thread, not through mainHandler.
        EventBus.getDefault().postSticky(new LoadMainPage());
    }

    @JavascriptInterface
    public void postMessage(final String message){
        mainHandler.post(() -> handleMessage(message));
    }

    private void handleMessage(final String message){
        // A null or unparsable message skips parsing, and neither branch runs.
        GeoResponseMsg.Detail geoMessage = null;
        if(message != null) {
            try {
                geoMessage = new Gson().fromJson(message, GeoResponseMsg.Detail.class);
            } catch (JsonSyntaxException e) {
                Timber.e(e, "postMessage: message is not a JSON object");
            }
        }

        Timber.i("message: %s", message);
        if(geoMessage != null) {
            if ("START_GEO_CHECK_REQUEST".equalsIgnoreCase(geoMessage.getType())) {
                // A start request runs only when GeoCheckManager reports valid credentials,
                // whereas a stop request below runs unconditionally.
                if (GeoCheckManager.getInstance().hasValidCredentials()) {
                    GeoCheckManager.getInstance().setInSportsBook(true);
                    geoListener.onStartGeoCheck();
                }
            }
        }

        if(geoMessage != null) {
            if ("STOP_GEO_CHECK_REQUEST".equalsIgnoreCase(geoMessage.getType())) {
                GeoCheckManager.getInstance().setInSportsBook(false);
                geoListener.onStopGeoCheck();
            }
        }
    }
}
