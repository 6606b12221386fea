package com.pribelix.android.sdk.internal.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.core.SdkTestSupport;
import pushplatform.PushPlatformServer;

/** A local notification: reported to message analytics, then shown with its action buttons. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationWorkerTest {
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
    public void localNotificationIsShownWithItsTypesButtonsAndExtras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.buildSdk();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(new Data.Builder()
                        .putString("OL_TEXT", "Your bonus is waiting")
                        .putString("OL_CAMPAIGN", "campaign-7")
                        .putString("ol_action_type", "YES")
                        .putString("ol_deeplink_url_1", "https://example.test/bonus")
                        .build())
                .build();
        WorkManager.getInstance(app).enqueue(request);

        SdkTestSupport.waitUntil(() -> done(app, request));
        assertEquals("campaign-7", new JSONObject(server.received("/message/analytics").get(0).body).getString("campaign"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your bonus is waiting", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Yes", shown.actions[0].title);
        assertEquals("No", shown.actions[1].title);
        Intent[] accept = shadowOf(shown.actions[0].actionIntent).getSavedIntents();
        Intent tap = accept[accept.length - 1];
        assertEquals("1", tap.getStringExtra("NOTIFICATION_ACTION"));
        assertEquals("campaign-7", tap.getStringExtra("p"));
        assertEquals("https://example.test/bonus", tap.getStringExtra("ol_deeplink_url_1"));
        Intent content = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("campaign-7", content.getStringExtra("p"));
    }

    private static boolean done(Application app, OneTimeWorkRequest request) {
        try {
            return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
