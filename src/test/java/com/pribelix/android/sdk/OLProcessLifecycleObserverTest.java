/*
 * Drives the process lifecycle by hand to check the session calls. ON_START must post a session
 * start with session_length 0, followed by a device registration. ON_STOP must post a session end
 * carrying the test app key and an average_session_length field. The server is started before each
 * test and stopped after it.
 */
package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.core.SdkTestSupport;
import pushplatform.PushPlatformServer;

/** The app coming to the foreground and going to the background, as the process lifecycle reports it. */
@RunWith(RobolectricTestRunner.class)
public class OLProcessLifecycleObserverTest {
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
    public void foregroundPostsSessionStartAndBackgroundPostsSessionEnd() throws Exception {
        SdkTestSupport.buildSdk();
        // The cast relies on ProcessLifecycleOwner's lifecycle being a LifecycleRegistry, which
        // lets the test push events into it directly.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();

        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        JSONObject start = new JSONObject(SdkTestSupport.awaitRequest(server, "/0.8/session").get(0).body);
        assertEquals(0, start.getInt("session_length"));
        // The start must also lead to a device registration, and the test waits for it before
        // stopping the process.
        SdkTestSupport.awaitRequest(server, "/v1/device");

        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        JSONObject end = new JSONObject(SdkTestSupport.awaitRequest(server, "/0.8/session/end").get(0).body);
        assertEquals("test-app-key", end.getString("app_key"));
        assertTrue(end.has("average_session_length"));
    }
}
