/*
 * Opens the full-screen video activity with a clip URL on the test server, plus stream and page
 * extras. It then checks that the media3 player view's player holds that URL as its current media
 * item, that the other player view is null, and that a loading indicator exists. The server is
 * started and stopped around the test.
 */
package com.pribelix.android.sdk.internal.content.video_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.core.SdkTestSupport;
import pushplatform.PushPlatformServer;

/** The video screen opens with a URL and sets up its media3 player. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoActivityTest {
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
    public void opensWithUrlAndSetsUpItsPlayer() {
        SdkTestSupport.buildSdk();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenVideoActivity.class)
                .putExtra("url", server.baseUrl() + "/clip.mp4")
                .putExtra("ol_stream_id", "stream-3")
                .putExtra("p", "page-1");
        // setup() takes the activity through create, start and resume, so its player is built
        // before the assertions read it.
        FullScreenVideoActivity activity = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup().get();

        // Only the media item's URI is compared; whether the clip actually plays is not checked.
        assertEquals(server.baseUrl() + "/clip.mp4",
                activity.getMedia3PlayerView().getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertNull(activity.getPlayerView());
        assertNotNull(activity.getLoadingIndicator());
    }
}
