/*
 * Subtitle with a single event at time zero: its cue shows from zero onward and nothing shows
 * before it. EMPTY carries no cue.
 */
package subtitle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Subtitle;

import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.text.Cue;

import com.google.android.exoplayer2.util.Assertions;

/* package */ final class SingleCueSubtitle implements Subtitle {

    public static final SingleCueSubtitle EMPTY = new SingleCueSubtitle();
    private final List<Cue> cues;

    public SingleCueSubtitle(Cue cue) {
        this.cues = Collections.singletonList(cue);
    }

    private SingleCueSubtitle() {
        cues = Collections.emptyList();
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }

    /**
     * Only index 0 is valid because getEventTimeCount reports one event; any other index fails the
     * argument check.
     */
    @Override
    public long getEventTime(int index) {
        Assertions.checkArgument(index == 0);
        return 0;
    }

    /**
     * A negative time still has the zero-time event ahead, so it gets index 0; from zero on there
     * is none left. For example, -5 gives 0 and 10 gives INDEX_UNSET.
     */
    @Override
    public int getNextEventTimeIndex(long timeUs) {
        return timeUs < 0 ? 0 : C.INDEX_UNSET;
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        return timeUs >= 0 ? cues : Collections.emptyList();
    }
}
