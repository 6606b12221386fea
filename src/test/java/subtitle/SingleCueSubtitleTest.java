/*
 * Checks the timing of a SingleCueSubtitle built from one cue that has text only.
 */
package subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.exoplayer2.text.Cue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The one cue applies from time 0 on, and no event follows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SingleCueSubtitleTest {

    @Test
    public void cueAppliesFromTimeZero() {
        Cue cue = new Cue.Builder().setText("hello").build();
        SingleCueSubtitle subtitle = new SingleCueSubtitle(cue);

        // Before time 0 no cue applies; from 0 on, the one cue does.
        assertTrue(subtitle.getCues(-1).isEmpty());
        assertEquals(cue, subtitle.getCues(0).get(0));
        // From before 0 the next event is index 0, the cue's start; after it there is none, which
        // ExoPlayer marks as C.INDEX_UNSET, -1.
        assertEquals(0, subtitle.getNextEventTimeIndex(-1));
        assertEquals(-1, subtitle.getNextEventTimeIndex(5));
    }
}
