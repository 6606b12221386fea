/*
 * Callbacks a tracker receives for activity lifecycle steps and for each WebView URL change;
 * trackers leave unused ones empty.
 */
package app.tracking;

import android.app.Activity;

import androidx.annotation.NonNull;

public interface EventListener {
    void onActivityResumed(@NonNull Activity activity);
    void onActivityCreated(@NonNull Activity activity);
    void onActivityStarted(@NonNull Activity activity);
    void onUrlChanged(@NonNull String url);
    void onActivityStopped(@NonNull Activity activity);
}
