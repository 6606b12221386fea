package app.events;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import screen.BackToLobbyEvent;

public class ScheduledEventController extends ServiceSchedulerBase {

	public static ScheduledEventController getInstance() {
		return InstanceHolder.INSTANCE;
	}

	// Returns false when the id was handled by posting an event, true otherwise.
	public boolean handleRequest(Context context, int id) {
		boolean successful = true;
		// Ids 1, 100, 101 and 102 post a BackToLobbyEvent and report false. Every other id reports
		// true.
		switch (id) {
			case 1:
			case 100:
			case 101:
			case 102:
				EventBus.getDefault().postSticky(new BackToLobbyEvent());
				successful = false;
				break;
		}

		// Runs for every id, whether or not an event was posted.
		disableServices(context);
		return successful;
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance call.
	 */
	private static class InstanceHolder {
		private static final ScheduledEventController INSTANCE = new ScheduledEventController();
	}
}
