/*
 * Shows two push messages through the NotificationHelper singleton, then checks each posted
 * notification's text and the intent its tap would start. The extras of the intent from
 * createIntent are passed back into showNotification with the same message. Notifications are
 * matched by title, not by position, so the order the shadow returns them in is not relied on.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalvatro.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages are shown; each tap opens MainActivity with the push URL extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void pushMessageTapsOpenMainActivityWithTheirOwnUrls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        show(app, "Weekend promo", "https://site.test/promo/", "payload-1");
        // Pauses a few milliseconds so the second push is shown at a later clock time than the
        // first.
        Thread.sleep(5);
        show(app, "Monday news", "https://site.test/news/", "payload-2");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            boolean promo = "Weekend promo".equals(shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("50 free spins are waiting", shown.extras.getString(Notification.EXTRA_TEXT));
            // A newer push leaves an older notification's tap its own URL.
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(promo ? "https://site.test/promo/" : "https://site.test/news/",
                    tap.getStringExtra("com.resortscasino.proPUSH_URL"));
            assertTrue(tap.getBooleanExtra("com.resortscasino.proPUSH_INTENT", false));
            // The payload id must also stay with its own notification rather than follow the newer
            // push.
            assertEquals(promo ? "payload-1" : "payload-2", tap.getStringExtra("p"));
        }
    }

    /**
     * Every call shares the same body text, so only the title, URL and payload id tell the two
     * messages apart.
     */
    private static void show(Application app, String title, String url, String payloadId) {
        PushMessage message = new PushMessage();
        message.setTitle(title);
        message.setMessage("50 free spins are waiting");
        message.setUrl(url);
        message.setPayloadId(payloadId);
        NotificationHelper helper = NotificationHelper.getInstance();
        helper.showNotification(app, helper.createIntent(app, message).getExtras(), message, null);
    }
}
