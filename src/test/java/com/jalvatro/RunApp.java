package com.jalvatro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.resortscasino.pro.R;

import sdk.core.PribeLixSdk;
import site.SiteBackendServer;
import pushplatform.PushPlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.velvetec.standin.VendorServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): starts the stand-in servers (site backend, geolocation vendor, push
 * platform), points the environment setting at the site stand-in, launches MainActivity under
 * Robolectric and prints what the screen shows. Not a test: Surefire's default includes don't
 * match its name, so only {@code mvn test -Dtest=RunApp} runs it.
 * Properties: app.siteUrl (another site base URL), app.grant=true (location already granted),
 * app.png=FILE (save a PNG of the screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = RunApp.App.class)
public class RunApp {
    static SiteBackendServer site;

    /** The app with the stand-ins started first, and the push SDK pointed at its stand-in. */
    public static class App extends CasinoApplication {
        @Override
        public void onCreate() {
            try {
                VendorServer vendor = new VendorServer(0).start();
                vendor.addAccount("site-akey");
                site = new SiteBackendServer(0, vendor.url("/"));
                PribeLixSdk.setDependencyFactory(new PushPlatformServer(0).start().endpoints());
                System.out.println("=== Stand-ins: site " + site.baseUrl() + ", geolocation vendor "
                        + vendor.url("/") + ", push platform");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String site = System.getProperty("app.siteUrl", RunApp.site.baseUrl());
        app.getSharedPreferences("environmentShared", 0).edit()
                .putString("currentEnvironmentUrl", site).commit();
        if (Boolean.getBoolean("app.grant")) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        }
        System.out.println("=== Site: " + site);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        // Let the start settle: the 3 s wait for AppsFlyer and the page URL built off the main thread.
        for (int i = 0; i < 50 && shadowOf(webView).getWebViewClient() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("=== WebView loaded URL: " + url);
        // The WebView loads nothing here: play its part and report the page as loaded.
        if (url != null && shadowOf(webView).getWebViewClient() != null) {
            shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("=== Screen of " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                System.out.println("=== Dialog " + f.getClass().getSimpleName());
                print(f.getView(), "");
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("=== Dialog " + dialog.getClass().getName());
                print(dialog.getWindow().getDecorView(), "");
            }
        }
        String png = System.getProperty("app.png");
        if (png != null) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== PNG: " + png);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id without a name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
