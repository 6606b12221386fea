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

/** A push message is shown; its tap opens MainActivity with the push URL extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void pushMessageTapOpensMainActivityWithItsUrl() {
        Application app = RuntimeEnvironment.getApplication();
        PushMessage message = new PushMessage();
        message.setTitle("Weekend promo");
        message.setMessage("50 free spins are waiting");
        message.setUrl("https://site.test/promo/");
        message.setPayloadId("payload-1");
        NotificationHelper helper = NotificationHelper.getInstance();

        helper.showNotification(app, helper.createIntent(app, message).getExtras(), message, null);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Weekend promo", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50 free spins are waiting", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://site.test/promo/", tap.getStringExtra("com.resortscasino.proPUSH_URL"));
        assertTrue(tap.getBooleanExtra("com.resortscasino.proPUSH_INTENT", false));
        assertEquals("payload-1", tap.getStringExtra("p"));
    }
}
