package n7;

import timber.log.Timber;

/**
 * Stand-in for the Tune attribution SDK's manager (not the real SDK, which is not served): logs
 * the user id it is given.
 */
public class TuneManager {
    private static final TuneManager INSTANCE = new TuneManager();

    /** @return the process-wide manager */
    public static TuneManager getInstance() {
        return INSTANCE;
    }

    /** @param userId the user id later events are attributed to */
    public void setUserId(String userId) {
        Timber.tag("Tune").i("setUserId %s", userId);
    }
}
