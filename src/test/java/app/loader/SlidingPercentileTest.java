package app.loader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The weighted nearest-rank percentile over a sliding window of weights. */
public class SlidingPercentileTest {

    @Test
    public void percentileFollowsTheWindowAsOldWeightIsTrimmed() {
        SlidingPercentile percentile = new SlidingPercentile(10);
        percentile.addSample(2, 1f);
        percentile.addSample(5, 3f);
        percentile.addSample(3, 7f);
        assertEquals(3f, percentile.getPercentile(0.5f), 0f);

        // Total 15: the oldest sample (weight 2) goes, the next is cut from 5 to 2.
        percentile.addSample(5, 9f);
        assertEquals(7f, percentile.getPercentile(0.5f), 0f);
    }
}
