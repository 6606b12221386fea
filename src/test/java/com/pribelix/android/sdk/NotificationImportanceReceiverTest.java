/*
 * Checks how the SDK reacts to a notification block-state broadcast: the first one must post a
 * device registration and store an ENABLED notification status, and a second identical one must
 * post nothing more. Each test starts a fresh PushPlatformServer and stops it afterwards, so
 * request counts belong to one test only. buildSdk runs before any broadcast is sent.
 */
package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.PushPrefs;
import sdk.core.SdkTestSupport;
import pushplatform.PushPlatformServer;

/** Notification block-state broadcasts re-register the device when the settings changed. */
@RunWith(RobolectricTestRunner.class)
public class NotificationImportanceReceiverTest {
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
    public void blockStateBroadcastReregistersChangedSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.buildSdk();

        // The intent is limited to the app's own package, so only this app's receivers get it.
        app.sendBroadcast(new Intent(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED).setPackage(app.getPackageName()));

        SdkTestSupport.awaitRequest(server, "/v1/device");
        // The status is read from prefs, not from the request, so the test polls until it is
        // non-empty before asserting its value.
        SdkTestSupport.waitUntil(() -> !new PushPrefs(app).getNotificationStatus().isEmpty());
        assertEquals("ENABLED", new PushPrefs(app).getNotificationStatus());
    }

    @Test
    public void blockStateBroadcastLeavesUnchangedSettingsAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.buildSdk();
        Intent blocked = new Intent(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED).setPackage(app.getPackageName());
        app.sendBroadcast(blocked);
        // Waiting for the stored status means the second broadcast meets settings that already
        // match what the first one registered.
        SdkTestSupport.waitUntil(() -> !new PushPrefs(app).getNotificationStatus().isEmpty());

        app.sendBroadcast(blocked);
        // No request is expected, so there is nothing to wait for. Ten rounds of idling the main
        // looper and sleeping 50 ms give the broadcast about half a second to act before the count
        // of 1 is checked.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, server.received("/v1/device").size());
    }
}
