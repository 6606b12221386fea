package sdk.core;

import app.prefs.PushPrefs;

/**
 * Sets the tracker's package-private field, so it must stay in that package.
 */
public final class ActivityLifecycleTrackerInjector {

    private ActivityLifecycleTrackerInjector() {
    }

    /** Sets the tracker's preferences. */
    public static void setPushPrefs(ActivityLifecycleTracker target, PushPrefs settings) {
        target.settings = settings;
    }
}
