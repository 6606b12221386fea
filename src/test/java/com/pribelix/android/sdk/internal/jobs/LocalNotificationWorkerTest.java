/*
 * Runs two local-notification workers one after the other and checks what each leaves behind. The
 * input data sets the text, campaign, action type and deep link. The first campaign must be sent
 * to /message/analytics, and both notifications must be shown. assertShown finds each notification
 * by its text and checks its two action buttons: the titles for its type, action numbers 1 and 2,
 * its own campaign and deep link, and an id that maps back to that same notification. Its content
 * intent must carry the campaign too.
 */
package com.pribelix.android.sdk.internal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
    public void localNotificationsAreShownWithTheirOwnTypesButtonsAndExtras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.buildSdk();
        OneTimeWorkRequest first = request("Your bonus is waiting", "campaign-7", "YES", "https://example.test/bonus");
        OneTimeWorkRequest second = request("Free spins today", "campaign-8", "SPIN", "https://example.test/spins");
        // The second request is enqueued only after the first has succeeded, so the two
        // notifications are posted in a known order.
        WorkManager.getInstance(app).enqueue(first);
        SdkTestSupport.waitUntil(() -> done(app, first));
        WorkManager.getInstance(app).enqueue(second);
        SdkTestSupport.waitUntil(() -> done(app, second));

        // Only the first analytics body is checked, and it must belong to the first campaign.
        assertEquals("campaign-7", new JSONObject(server.received("/message/analytics").get(0).body).getString("campaign"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The newer notification leaves the older one's buttons and tap their own data.
        assertShown(manager, "Your bonus is waiting", "campaign-7", "Yes", "No", "https://example.test/bonus");
        assertShown(manager, "Free spins today", "campaign-8", "Spin Now", "Later", "https://example.test/spins");
    }

    /**
     * Builds a request under the keys the worker reads. The action type picks the button labels:
     * YES gives Yes and No, SPIN gives Spin Now and Later, as the assertions expect.
     */
    private static OneTimeWorkRequest request(String text, String campaign, String type, String deeplink) {
        return new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(new Data.Builder()
                        .putString("OL_TEXT", text)
                        .putString("OL_CAMPAIGN", campaign)
                        .putString("ol_action_type", type)
                        .putString("ol_deeplink_url_1", deeplink)
                        .build())
                .build();
    }

    private static void assertShown(NotificationManager manager, String text, String campaign, String yes, String no,
            String deeplink) {
        // If no notification has this text, shown stays null and the title check below throws a
        // NullPointerException, which fails the test.
        Notification shown = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                shown = n;
            }
        }
        assertEquals(yes, shown.actions[0].title);
        assertEquals(no, shown.actions[1].title);
        for (int button = 0; button < 2; button++) {
            Intent[] intents = shadowOf(shown.actions[button].actionIntent).getSavedIntents();
            // A PendingIntent's shadow can hold several saved intents; the last one is the one
            // checked.
            Intent tap = intents[intents.length - 1];
            // Buttons are numbered from 1, so index 0 must carry "1" and index 1 must carry "2".
            assertEquals(String.valueOf(button + 1), tap.getStringExtra("NOTIFICATION_ACTION"));
            assertEquals(campaign, tap.getStringExtra("p"));
            assertEquals(deeplink, tap.getStringExtra("ol_deeplink_url_1"));
            // The notification_id extra defaults to -1 if absent, and it must look up this very
            // notification. This shows each button points back to its own notification, not the
            // other one.
            assertSame(shown, shadowOf(manager).getNotification(tap.getIntExtra("notification_id", -1)));
        }
        // Tapping the notification body must also carry the campaign under the "p" key.
        Intent content = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(campaign, content.getStringExtra("p"));
    }

    private static boolean done(Application app, OneTimeWorkRequest request) {
        try {
            return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
