/*
 * Enqueues the worker's one-time request through WorkManager and polls its state until SUCCEEDED.
 * It then reads the first /v1/device body, which must carry the test app key, the device id stored
 * in PushPrefs, and an ENABLED Android status under notification_settings.v2. The same status must
 * also be saved in prefs.
 */
package com.pribelix.android.sdk.internal.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PushPrefs;
import sdk.core.SdkTestSupport;
import pushplatform.PushPlatformServer;

/** WorkManager runs the device registration. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationWorkerTest {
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
    public void registrationPostsThePayloadAndWritesTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.buildSdk();
        WorkRequest request = DeviceRegistrationWorker.buildOneTimeRequest();
        WorkManager.getInstance(app).enqueue(request);

        // Polling the work state, rather than the server, waits for the whole worker to finish,
        // including the prefs write checked last.
        SdkTestSupport.waitUntil(() -> state(app, request) == WorkInfo.State.SUCCEEDED);
        // Once the work has succeeded the request has already arrived, so the body is read
        // directly without awaiting it.
        JSONObject register = new JSONObject(server.received("/v1/device").get(0).body);
        assertEquals("test-app-key", register.getString("appkey"));
        assertEquals(new PushPrefs(app).getDeviceId(), register.getString("device_id"));
        assertEquals("ENABLED", register.getJSONObject("notification_settings.v2").getJSONObject("android").getString("status"));
        assertEquals("ENABLED", new PushPrefs(app).getNotificationStatus());
    }

    /**
     * getWorkInfoById returns a future, and get() blocks until the info is ready. Its checked
     * exceptions are rethrown unchecked so this helper can be called inside the waitUntil lambda.
     */
    private static WorkInfo.State state(Application app, WorkRequest request) {
        try {
            return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
