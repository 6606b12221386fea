package interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import sdk.core.PribeLixManager;

/**
 * Shows an interstitial's HTML in a WebView inside the interstitial screen; the links it opens go
 * to {@link PribeLixManager#handleInterstitialUrl}, and the SDK's own (pribelix://) links end there.
 */
public class InterstitialController {
    private boolean showClose = true;
    private boolean closeable = true;

    /**
     * Sets whether the screen shows its close image.
     *
     * @param showClose true to show it
     */
    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    /**
     * Tells whether the user may close the interstitial.
     *
     * @return true when the close image is shown and the interstitial is closeable
     */
    public boolean canDismiss() {
        return showClose && closeable;
    }

    /**
     * Loads the HTML into a new WebView added to the container, whose context is the interstitial
     * activity.
     *
     * @param context         the application context
     * @param inflater        the activity's inflater
     * @param container       where the WebView goes
     * @param html            the interstitial's HTML
     * @param pHash           the interstitial's payload hash
     * @param fragmentManager the activity's fragment manager
     * @param appKey          the SDK's app key
     * @param packageName     the app's package
     * @param closeable       whether the user may close it
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void show(Context context, LayoutInflater inflater, ViewGroup container, String html, String pHash,
                     FragmentManager fragmentManager, String appKey, String packageName, boolean closeable) {
        this.closeable = closeable;
        final FragmentActivity activity = (FragmentActivity) container.getContext();
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return PribeLixManager.getInstance().handleInterstitialUrl(Uri.parse(url), activity);
            }
        });
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
