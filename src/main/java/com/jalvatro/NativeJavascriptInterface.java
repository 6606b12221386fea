package com.jalvatro;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.jalvatro.helpers.AnalyticsHelper;

import org.apache.log4j.Logger;

public class NativeJavascriptInterface {
    public static final Logger logger = Logger.getLogger(NativeJavascriptInterface.class);

    public static final String INTERFACE_NAME = "AndroidFunction";
    private static final String TAG = NativeJavascriptInterface.class.getSimpleName();

    private ILoadUrl mLoadUrl;
    private IShowPopUp iShowPopUp;
    private Context context;

    public NativeJavascriptInterface(Context context, ILoadUrl loadUrl, IShowPopUp showPopUp){
        this.mLoadUrl=loadUrl;
        this.iShowPopUp = showPopUp;
        this.context = context;
    }

    @JavascriptInterface
    public void goToLobby(){
        // Shows the no-connection dialog before returning to the main page.
        iShowPopUp.showNoConnectionDialog();
        mLoadUrl.loadMainPage();
    }

    @JavascriptInterface
    public void ajaxCallback(final String action) {
        // The action string from the page is sent unchanged as an analytics event.
        AnalyticsHelper.getInstance(context).sendEvent(action);
    }


}
