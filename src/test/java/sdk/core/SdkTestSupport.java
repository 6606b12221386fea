package sdk.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jalvatro.MainActivity;
import com.resortscasino.pro.R;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import pushplatform.PushPlatformServer;

/**
 * Starts the push platform stand-in and builds the SDK against it, the way the app does.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Starts a stand-in on a free port and points the SDK's endpoints at it. */
    public static PushPlatformServer startServer() throws Exception {
        PushPlatformServer server = new PushPlatformServer(0).start();
        PribeLixSdk.setDependencyFactory(server.endpoints());
        return server;
    }

    /** Builds the SDK as the app does: app key, icons and the activity notifications open. */
    public static PribeLixSdk buildSdk() {
        Application application = RuntimeEnvironment.getApplication();
        SdkOptions options = new SdkOptions();
        options.setAppKey("test-app-key");
        options.setStatusBarIconRes(R.mipmap.ic_launcher);
        options.setInterstitialActivityClass(MainActivity.class);
        return new PribeLixSdk(application, options);
    }

    /** Idles the main looper until the condition holds, failing after five seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the stand-in to receive a request on the path and returns the requests so far. */
    public static List<PushPlatformServer.Received> awaitRequest(PushPlatformServer server, String path)
            throws InterruptedException {
        waitUntil(() -> !server.received(path).isEmpty());
        return server.received(path);
    }
}
