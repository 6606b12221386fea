/*
 * Lazily created singleton whose runServices does nothing beyond the base class's disableServices
 * shutdown steps.
 */
package app.events;

import android.content.Context;

public class SecondaryScheduler extends ServiceSchedulerBase {

	public static SecondaryScheduler getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void runServices(Context context) {
		super.disableServices(context);
	}

	private static class InstanceHolder {
		private static final SecondaryScheduler INSTANCE = new SecondaryScheduler();
	}
}
