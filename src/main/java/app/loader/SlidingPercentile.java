package app.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Keeps the newest samples whose weights sum to at most maxWeight, and answers weighted percentile
 * queries over them. Samples are re-sorted lazily, by insertion index for adding and by value for
 * querying.
 */
public class SlidingPercentile {

    /**
     * The maximum weight of the sliding window.
     */
    private final int maxWeight;
    /**
     * An array of recyclable samples.
     */
    private final Sample[] recycledPool;
    /**
     * Pointers to the samples in the recycledPool array. Indices from [0, recycledCount) are valid
     * pointers.
     */
    private int recycledCount;

    /**
     * The currently held samples, ordered according to {@link #sortMode}.
     */
    private final ArrayList<Sample> samples;
    /**
     * The mode in which {@link #samples} is currently sorted.
     */
    private int sortMode;
    /**
     * The sum of all sample weights.
     */
    private int totalWeight;
    /**
     * Incremental index used to compute the order of adding of samples.
     */
    private int nextIndex;

    private static final Comparator<Sample> INDEX_COMPARATOR = (lhs, rhs) -> lhs.index - rhs.index;
    private static final Comparator<Sample> VALUE_COMPARATOR = (lhs, rhs) -> Float.compare(lhs.value, rhs.value);

    public SlidingPercentile(int maxWeight) {
        this.maxWeight = maxWeight;
        recycledPool = new Sample[MAX_RECYCLED_SAMPLES];
        samples = new ArrayList<>();
        sortMode = SORT_ORDER_NONE;
    }

    /**
     * Adds a sample.
     *
     * @param weight The weight of the sample.
     * @param value  The value of the sample.
     */
    public void addSample(int weight, float value) {
        // Trimming below removes element 0 as the oldest, which only holds while the list is in
        // insertion order.
        ensureSortedByIndex();
        Sample newSample;
        if (recycledCount > 0) {
            newSample = recycledPool[--recycledCount];
        } else {
            newSample = new Sample();
        }
        newSample.index = nextIndex++;
        newSample.value = value;
        newSample.weight = weight;
        samples.add(newSample);
        totalWeight += weight;
        // Trims the oldest weight until the total fits. With maxWeight 10, weights 4 and 5 held,
        // adding 3 gives total 12 and excess 2; the oldest (4) is cut to 2, and the total returns
        // to 10.
        while (totalWeight > maxWeight) {
            int excessWeight = totalWeight - maxWeight;
            Sample oldestSample = samples.get(0);
            if (oldestSample.weight <= excessWeight) {
                totalWeight -= oldestSample.weight;
                samples.remove(0);
                // At most MAX_RECYCLED_SAMPLES objects are kept for reuse; any more are dropped.
                if (recycledCount < MAX_RECYCLED_SAMPLES) {
                    recycledPool[recycledCount++] = oldestSample;
                }
            } else {
                oldestSample.weight -= excessWeight;
                totalWeight -= excessWeight;
            }
        }
    }

    /**
     * Calculates and returns the requested percentile from the samples.
     *
     * <p>The thechnique used is the "Nearest Rank" method.
     *
     * @param percentile The requested percentile in the range [0.0, 1.0].
     * @return The requested percentile. Or {@link Float#NaN} if no samples have been added to this
     *     sliding percentile.
     */
    public float getPercentile(float percentile) {
        ensureSortedByValue();
        // With values 1, 3, 7 of weights 2, 5, 3 and percentile 0.5, desired weight is 5; the
        // running sum reaches 7 at value 3, so 3 is returned.
        float desiredWeight = percentile * totalWeight;
        int accumulatedWeight = 0;
        for (int i = 0; i < samples.size(); i++) {
            Sample currentSample = samples.get(i);
            accumulatedWeight += currentSample.weight;
            if (accumulatedWeight >= desiredWeight) {
                return currentSample.value;
            }
        }
        // Reached with no samples, giving NaN, or when percentile exceeds 1, giving the largest
        // value.
        return samples.isEmpty() ? Float.NaN : samples.get(samples.size() - 1).value;
    }

    /**
     * Resets the sliding percentile.
     */
    public void reset() {
        // The recycled pool is kept across resets.
        samples.clear();
        sortMode = SORT_ORDER_NONE;
        totalWeight = 0;
        nextIndex = 0;
    }

    private void ensureSortedByIndex() {
        if (sortMode != SORT_ORDER_BY_INDEX) {
            Collections.sort(samples, INDEX_COMPARATOR);
            sortMode = SORT_ORDER_BY_INDEX;
        }
    }

    private void ensureSortedByValue() {
        if (sortMode != SORT_ORDER_BY_VALUE) {
            Collections.sort(samples, VALUE_COMPARATOR);
            sortMode = SORT_ORDER_BY_VALUE;
        }
    }

    private static final int MAX_RECYCLED_SAMPLES = 5;
    private static final int SORT_ORDER_NONE = -1;
    private static final int SORT_ORDER_BY_INDEX = 1;
    private static final int SORT_ORDER_BY_VALUE = 0;

    private static class Sample {

        public int index;
        public int weight;
        public float value;
    }
}
