package sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.resortscasino.pro.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.prefs.PushPrefs;
import stubs.push.PushPlatformServer;

/** The SDK as the app builds it, against the push platform stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until CasinoApplication is in the build
public class PribeLixSdkTest {
    private PushPlatformServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startSavesKeyAndIconsCreatesChannelReregistersTokenAndEnqueuesRegistration() throws Exception {
        new PushPrefs(app).setDeviceToken("stored-token");
        PribeLixSdk sdk = SdkTestSupport.buildSdk();

        assertSame(sdk, PribeLixManager.getInstance());
        assertEquals("test-app-key", PribeLixManager.getInstance().getAppKey());
        PushPrefs prefs = new PushPrefs(app);
        assertEquals(R.mipmap.ic_launcher, prefs.getAppIconRes());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("ol_notifications_channel"));
        JSONObject register = new JSONObject(SdkTestSupport.awaitRequest(server, "/v1/device").get(0).body);
        assertEquals("stored-token", register.getString("devicetoken"));
        assertEquals("register", register.getString("type"));
        List<WorkInfo> work = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("com.pribelix.sdk.DEVICE_REGISTRATION_WORKER_PERIODIC_UNIQUE_NAME").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains("com.pribelix.sdk.DEVICE_REGISTRATION_WORKER_PERIODIC_TAG"));
    }
}
