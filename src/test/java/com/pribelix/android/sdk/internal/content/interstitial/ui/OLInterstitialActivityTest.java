/*
 * Runs the interstitial activity under Robolectric, with its HTML and close flags passed as intent
 * extras. The first test finds the WebView, checks the data it loaded, and then calls its
 * WebViewClient's URL handler directly. The notification-yes link must be handled in place: it
 * adds a PermissionFragment and asks for POST_NOTIFICATIONS without finishing the activity. The
 * notification-no link must finish the activity. The second test recreates the activity, then taps
 * close, and passes only if nothing throws.
 */
package com.pribelix.android.sdk.internal.content.interstitial.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.resortscasino.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import permissions.PermissionFragment;
import sdk.core.SdkTestSupport;
import pushplatform.PushPlatformServer;

/** The interstitial screen shows its HTML; its pribelix:// links ask for a permission or close it. */
@RunWith(RobolectricTestRunner.class)
public class OLInterstitialActivityTest {
    private PushPlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsHtmlAndItsYesLinkAsksPermissionAndItsNoLinkFinishes() {
        SdkTestSupport.buildSdk();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OLInterstitialActivity.class)
                .putExtra("htmlContent", "<a href='pribelix://notification-yes'>Allow</a>")
                .putExtra("showClose", true)
                .putExtra("isCloseable", true)
                .putExtra("pHash", "page-1");
        ActivityController<OLInterstitialActivity> controller = Robolectric.buildActivity(OLInterstitialActivity.class, intent).setup();
        OLInterstitialActivity activity = controller.get();
        // The lookup assumes the WebView is the first child of the fragment container; if the
        // layout order changes, this cast fails.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("notification-yes"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A true result means the client handles the link itself instead of letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "pribelix://notification-yes"));
        // The fragment transaction is posted to the main looper, so idling runs it before the
        // fragment is looked up by its tag.
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("PermissionRequestFragment");
        assertTrue(fragment instanceof PermissionFragment);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Asking for the permission leaves the screen open; only the no link below closes it.
        assertFalse(activity.isFinishing());

        assertTrue(client.shouldOverrideUrlLoading(webView, "pribelix://notification-no"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeTapAfterRecreationDoesNotCrash() {
        SdkTestSupport.buildSdk();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OLInterstitialActivity.class)
                .putExtra("htmlContent", "<p>Hello</p>")
                .putExtra("showClose", true)
                .putExtra("isCloseable", true);
        // recreate() destroys and rebuilds the activity, as on a configuration change, so the
        // close tap below reaches the rebuilt instance.
        OLInterstitialActivity activity = Robolectric.buildActivity(OLInterstitialActivity.class, intent)
                .setup().recreate().get();

        // There is no assertion: the test fails only if dismissInterstitial throws.
        activity.dismissInterstitial(activity.findViewById(R.id.dismissInterstitialImage));
    }
}
