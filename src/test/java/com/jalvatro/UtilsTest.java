/*
 * Checks Utils.getLGCUINF and the dp/px helpers under an xhdpi configuration. With no LG_CU_INF
 * value in the default shared preferences, the reader returns null. Once a pipe-separated value is
 * stored, each field is taken by its position.
 */
package com.jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The old helpers: the stored LG_CU_INF cookie read by position, and dp/px conversion. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class UtilsTest {

    @Test
    public void customerInfoIsReadByPositionAndPixelsConvertBothWays() {
        Context app = RuntimeEnvironment.getApplication();
        assertNull(Utils.getLGCUINF(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("LG_CU_INF", "USD|op|plan|en|US|skip|NJ|partner|vip|gold").commit();

        // Fields map by index in the ten-part value: 0 is the currency (USD), 6 is the state (NJ),
        // 9 is the group tier (gold).
        Utils.LgCuInf info = Utils.getLGCUINF(app);
        assertEquals("USD", info.customerCurrency);
        assertEquals("NJ", info.customerState);
        assertEquals("gold", info.customerGroupTier);

        // xhdpi has density 2.0, so 10 dp converts to 20 px and 20 px converts back to 10 dp.
        assertEquals(20, Utils.dp2px(app, 10));
        assertEquals(10, Utils.px2dp(app, 20));
    }
}
