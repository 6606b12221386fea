/*
 * Fans each lifecycle and URL-change event out to three tracking listeners while acting as a
 * single EventListener. Callers get an instance through create, because the constructor is
 * private. The listener list is built from the stored context on the first dispatch and reused
 * afterwards. Every event reaches the AppsFlyer, PribeLix and Tune listeners in that order.
 */
package app.events;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import app.tracking.AppsFlyerTracker;
import app.tracking.EventListener;
import app.tracking.PribeLixTracker;
import app.tracking.TuneTracker;

import java.util.ArrayList;
import java.util.List;

public class LifecycleDispatcher implements EventListener {

	private Context context;
	private List<EventListener> callbacks;

	private LifecycleDispatcher(Context context) {
		this.context = context;
	}

	public static EventListener create(Context context) {
		return new LifecycleDispatcher(context);
	}

	/**
	 * Rebuilds the list whenever it is null or empty. After the first build it holds three
	 * entries, so later calls return the same list.
	 */
	private List<EventListener> getCallbacks() {
		if (callbacks == null || callbacks.isEmpty()) {
			callbacks = new ArrayList<>();
			callbacks.add(AppsFlyerTracker.getInstance(context));
			callbacks.add(PribeLixTracker.getInstance(context));
			callbacks.add(TuneTracker.getInstance(context));
		}

		return callbacks;
	}

	@Override
	public void onActivityResumed(@NonNull Activity activity) {
		for (EventListener callback : getCallbacks()) {
			callback.onActivityResumed(activity);
		}
	}

	@Override
	public void onActivityCreated(@NonNull Activity activity) {
		for (EventListener callback : getCallbacks()) {
			callback.onActivityCreated(activity);
		}
	}

	@Override
	public void onActivityStarted(@NonNull Activity activity) {
		for (EventListener callback : getCallbacks()) {
			callback.onActivityStarted(activity);
		}
	}

	@Override
	public void onUrlChanged(@NonNull String url) {
		for (EventListener callback : getCallbacks()) {
			callback.onUrlChanged(url);
		}
	}

	@Override
	public void onActivityStopped(@NonNull Activity activity) {
		for (EventListener callback : getCallbacks()) {
			callback.onActivityStopped(activity);
		}
	}
}
