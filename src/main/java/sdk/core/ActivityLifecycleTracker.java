/*
 * Counts activities between start and stop, so the first start from zero tells the SDK that the
 * app is in the foreground. It also records the resumed activity as current until that activity
 * pauses.
 */
package sdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import javax.inject.Inject;

import app.prefs.PushPrefs;

/**
 * Keeps the activity in front in {@link PushPrefs#getCurrentActivity()} (interstitials are started
 * from it) and tells the SDK when the app comes back to the foreground.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Set through ActivityLifecycleTrackerInjector before callbacks run, since resume and pause
     * use it without a null check.
     */
    @Inject PushPrefs settings;
    private int started;

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The post-increment tests the old count. Going from 0 to 1, at launch or after every
        // activity stopped, fires; going from 1 to 2 does not.
        if (started++ == 0) {
            PribeLixManager.getInstance().onAppForeground();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        settings.setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // A different activity that has already become current is left in place.
        if (settings.getCurrentActivity() == activity) {
            settings.setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        started--;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
