/*
 * Exposes two methods to page JavaScript through a WebView bridge. One returns the user to the
 * lobby through a popup callback and a sticky EventBus event; the other forwards a URL to the
 * application's ajax client. Bridge calls run on a WebView background thread, not on the UI
 * thread.
 */
package com.jalvatro;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.bridge.GeoDialogListener;

import com.jalvatro.net.models.LoadMainPage;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class NativeJavascriptInterface {
    public static final Logger logger = Logger.getLogger(NativeJavascriptInterface.class);

    public static final String INTERFACE_NAME = "AndroidFunction";
    private static final String TAG = NativeJavascriptInterface.class.getSimpleName();

    private GeoDialogListener iShowPopUp;
    private Context context;

    public NativeJavascriptInterface(Context context, GeoDialogListener showPopUp){
        this.iShowPopUp = showPopUp;
        this.context = context;
    }

    @JavascriptInterface
    public void goToLobby(){
        // Shows the no-connection dialog (when offline) before returning to the main page.
        iShowPopUp.onConfirm();
        // The event is sticky, so a subscriber that registers after this call still receives it.
        EventBus.getDefault().postSticky(new LoadMainPage());
    }

    /**
     * Casts the context's application to CasinoApplication, so any other application class makes
     * this throw ClassCastException.
     */
    @JavascriptInterface
    public void ajaxCallback(final String url) {
        // The URL from the page goes unchanged to the trackers.
        ((CasinoApplication) context.getApplicationContext()).getAjaxClient().sendRequest(url);
    }


}
