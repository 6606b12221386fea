/*
 * Checks DownloadHelper.downloadApk against Robolectric's ShadowDownloadManager, which counts and
 * keeps every enqueued request. A link ending in .html leaves the count at zero. An .apk link adds
 * one request, whose URI has its percent-encoding decoded and whose description is fixed. The
 * value of the request's first header must carry no leading or trailing whitespace.
 */
package com.jalvatro.helpers.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

/** An .apk link is handed to the DownloadManager, decoded; other links are not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadHelperTest {

    @Test
    public void apkLinkIsEnqueuedDecoded() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);

        // Both calls use the same singleton helper. The count staying at 0 here and reaching 1
        // below shows that only the .apk link was enqueued.
        DownloadHelper.getInstance().downloadApk(app, "http://127.0.0.1/files/casino%20app.html");
        assertEquals(0, shadow.getRequestCount());

        DownloadHelper.getInstance().downloadApk(app, "http://127.0.0.1/files/casino%20app.apk");
        assertEquals(1, shadow.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(0));
        // The request carries the decoded URI: casino%20app.apk becomes casino app.apk.
        assertEquals("http://127.0.0.1/files/casino app.apk", request.getUri().toString());
        assertEquals("Downloading the casino app", request.getDescription());
        // A header value may not hold a line break.
        String authorization = request.getRequestHeaders().get(0).second;
        // trim() strips every leading and trailing character up to and including space, which
        // covers CR and LF. Equality therefore proves neither end of the value holds a line break.
        assertEquals(authorization.trim(), authorization);
    }
}
