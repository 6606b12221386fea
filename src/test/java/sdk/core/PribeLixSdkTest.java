/*
 * Drives PribeLixSdk as SdkTestSupport builds it, against a local PushPlatformServer that records
 * each request by path. Each test starts a server before building the SDK, so the dependency
 * factory set by startServer points the SDK's endpoints at it. The test then idles the main looper
 * until the expected request arrives and checks its JSON body. One test instead runs the app's own
 * startup through App and follows a notification tap into MainActivity.
 */
package sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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

import com.jalvatro.CasinoApplication;
import com.jalvatro.MainActivity;
import com.pribelix.android.sdk.internal.jobs.LocalNotificationWorker;
import com.pribelix.android.sdk.internal.content.video_player.FullScreenVideoActivity;
import com.resortscasino.pro.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import app.prefs.PushPrefs;
import config.ConfigService;
import pushplatform.PushPlatformServer;

/** The SDK as the app builds it, against the push platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PribeLixSdkTest {
    /**
     * Server for the SDKs that buildSdk makes; started for each test and stopped in tearDown.
     */
    private PushPlatformServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Starts the server before any SDK is built, so the dependency factory already names its
        // endpoints.
        server = SdkTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startSavesKeyAndIconsCreatesChannelReregistersTokenAndEnqueuesRegistration() throws Exception {
        // Stored before the SDK exists, so start finds a token to register again.
        new PushPrefs(app).setDeviceToken("stored-token");
        PribeLixSdk sdk = SdkTestSupport.buildSdk();

        // Constructing the SDK makes it the instance that PribeLixManager hands out.
        assertSame(sdk, PribeLixManager.getInstance());
        assertEquals("test-app-key", PribeLixManager.getInstance().getAppKey());
        PushPrefs prefs = new PushPrefs(app);
        assertEquals(R.mipmap.ic_launcher, prefs.getAppIconRes());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("ol_notifications_channel"));
        // The first device request is the re-registration of the stored token.
        JSONObject register = new JSONObject(SdkTestSupport.awaitRequest(server, "/v1/device").get(0).body);
        assertEquals("stored-token", register.getString("devicetoken"));
        assertEquals("register", register.getString("type"));
        // Unique work is looked up by name; exactly one entry means the periodic registration was
        // enqueued once.
        List<WorkInfo> work = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("com.pribelix.sdk.DEVICE_REGISTRATION_WORKER_PERIODIC_UNIQUE_NAME").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains("com.pribelix.sdk.DEVICE_REGISTRATION_WORKER_PERIODIC_TAG"));
    }

    @Test
    public void registerDeviceTokenSavesAndRegistersIt() throws Exception {
        SdkTestSupport.buildSdk();
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] registered = new boolean[1];
        PribeLixManager.getInstance().registerDeviceToken("new-token", ok -> registered[0] = ok);

        JSONObject register = new JSONObject(SdkTestSupport.awaitRequest(server, "/v1/device").get(0).body);
        assertEquals("new-token", register.getString("devicetoken"));
        // Waits for the callback to report success before checking that the token was saved.
        SdkTestSupport.waitUntil(() -> registered[0]);
        assertEquals("new-token", new PushPrefs(app).getDeviceToken());
    }

    @Test
    public void setTrackingIdPostsTheIdAndKeepsThePreviousOne() throws Exception {
        SdkTestSupport.buildSdk();
        // Read before the call, since setTrackingId moves the current id into the previous one.
        String before = new PushPrefs(app).getCurrentTrackingId();
        PribeLixManager.getInstance().setTrackingId("customer-42");

        JSONObject posted = new JSONObject(
                SdkTestSupport.awaitRequest(server, "/0.8/session/tracking_id").get(0).body);
        assertEquals("customer-42", posted.getString("tracking_id"));
        assertEquals(before, posted.getString("prev_tracking_id"));
        assertEquals(before, new PushPrefs(app).getPreviousTrackingId());
    }

    @Test
    public void trackEventPostsTheEvent() throws Exception {
        SdkTestSupport.buildSdk();
        PribeLixManager.getInstance().trackEvent("Close", "", "page-hash");

        PushPlatformServer.Received event = SdkTestSupport.awaitRequest(server, "/0.8/register_app_event").get(0);
        // The whole query string is compared, so the app key must be its only parameter.
        assertEquals("app_key=test-app-key", event.query);
        JSONObject posted = new JSONObject(event.body);
        assertEquals("Close", posted.getString("event_type"));
        assertEquals("page-hash", posted.getString("phash"));
    }

    @Test
    public void configFetchReportsItsStatusToListeners() throws Exception {
        // Stores a GEO config for the app key on the server before the SDK is built, so the SDK's
        // fetch finds one.
        HttpURLConnection put = (HttpURLConnection) new URL(server.baseUrl() + "/config/test-app-key").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write("{\"geo\":{\"geo_mode\":2}}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());
        PribeLixSdk sdk = SdkTestSupport.buildSdk();

        List<ConfigService.ConfigStatus> statuses = new ArrayList<>();
        // The listener is added after construction; the wait idles the main looper until a status
        // reaches it.
        sdk.getConfigService().addStatusListener(statuses::add);
        SdkTestSupport.waitUntil(() -> !statuses.isEmpty());
        // Only the first status is checked: LOADED, with GEO config present.
        assertEquals(ConfigService.ConfigStatus.LOADED, statuses.get(0));
        assertTrue(sdk.getConfigService().hasConfig(ConfigService.ConfigType.GEO));
    }

    /** The app as it starts, with the push platform stand-in started first for its SDK. */
    public static class App extends CasinoApplication {
        /**
         * Server for the SDK the app builds; tearDown does not stop it, so the test that uses App
         * stops it itself.
         */
        static PushPlatformServer platform;

        @Override
        public void onCreate() {
            // Must run before super.onCreate so the app's SDK is built against this server.
            try {
                platform = SdkTestSupport.startServer();
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so a failed start is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    @Config(application = App.class)
    public void notificationTapOpensMainActivityThatRunsTheActionAndRecordsTheOpen() throws Exception {
        // The SDK is the one the app built at its start.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The input data is what the later checks trace: OL_CAMPAIGN page-9 comes back as the
        // open's phash, and the accepted event in ol_event_1 comes back in the analytics.
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(new Data.Builder()
                        .putString("OL_TEXT", "Your bonus is waiting")
                        .putString("OL_CAMPAIGN", "page-9")
                        .putString("ol_action_type", "ACCEPT")
                        .putString("ol_event_1", "{\"event\":\"accepted\"}")
                        .build())
                .build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Idles the main looper until the worker has posted exactly one notification.
        SdkTestSupport.waitUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);

        // The user taps the notification's Accept button: the system starts the activity it names.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        Intent[] accept = shadowOf(shown.actions[0].actionIntent).getSavedIntents();
        // With several saved intents, the last is the one started on top; with one, it is that
        // one.
        Intent tap = accept[accept.length - 1];
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Delivers the tap to the already running MainActivity as a new intent.
        main.newIntent(tap);

        // Handling the tap cancels the notification, sends the accepted event and records the
        // open, each awaited in turn.
        SdkTestSupport.waitUntil(() -> shadowOf(manager).getAllNotifications().isEmpty());
        SdkTestSupport.waitUntil(() -> App.platform.received("/message/analytics").stream().anyMatch(r -> r.body.contains("accepted")));
        JSONObject open = new JSONObject(SdkTestSupport.awaitRequest(App.platform, "/0.8/session").get(0).body);
        assertEquals("page-9", open.getString("phash"));
        // Tears down the activity and stops App.platform, which tearDown does not know about.
        main.pause().stop().destroy();
        App.platform.stop();
    }

    @Test
    public void configFetchReportsAnErrorWhenThePlatformIsUnreachable() throws Exception {
        // Stops the server before the SDK is built, so the config fetch cannot connect.
        server.stop();
        PribeLixSdk sdk = SdkTestSupport.buildSdk();

        List<ConfigService.ConfigStatus> statuses = new ArrayList<>();
        sdk.getConfigService().addStatusListener(statuses::add);
        SdkTestSupport.waitUntil(() -> !statuses.isEmpty());
        assertEquals(ConfigService.ConfigStatus.ERROR, statuses.get(0));
    }

    @Test
    public void tappedStreamActionPlaysTheStreamFullScreen() {
        SdkTestSupport.buildSdk();
        // Action "1" selects the matching ol_deeplink_url_1; its URL and the stream id are passed
        // on to the player.
        PribeLixManager.getInstance().handleIntent(new Intent()
                .putExtra("NOTIFICATION_ACTION", "1")
                .putExtra("ol_deeplink_url_1", "https://example.test/live.m3u8")
                .putExtra("ol_stream_id", "stream-1"));

        // Read without idling, so the activity is started within handleIntent itself.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.test/live.m3u8", started.getStringExtra("url"));
        assertEquals("stream-1", started.getStringExtra("ol_stream_id"));
    }
}
