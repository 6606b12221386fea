package com.jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.resortscasino.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own manifest and resources load: the main layout holds the views MainActivity looks up. */
@RunWith(RobolectricTestRunner.class)
public class MainLayoutTest {

    @Test
    public void mainLayoutHoldsTheViewsMainActivityLooksUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.resortscasino.pro", app.getPackageName());
        View root = LayoutInflater.from(app).inflate(R.layout.activity_main, null);
        assertTrue(root.findViewById(R.id.main) instanceof RelativeLayout);
        assertTrue(root.findViewById(R.id.rl_permissions_form) instanceof RelativeLayout);
        assertTrue(root.findViewById(R.id.rl_loading_form) instanceof RelativeLayout);
        assertTrue(root.findViewById(R.id.webview) instanceof WebView);
        assertTrue(root.findViewById(R.id.logo) instanceof ImageView);
        assertTrue(root.findViewById(R.id.view_slash) != null);
        assertTrue(app.getAssets().open("ajax-callback.js").read() > 0);
    }
}
