/*
 * Shared shutdown step for the schedulers. disableServices clears the real-game and sportsbook
 * flags and cancels pending geo checks. It then marks the session out of game, cancels its update
 * alarm and stops the tax service.
 */
package app.events;

import android.content.Context;

import com.jalvatro.GeoCheckManager;
import com.jalvatro.SessionDurationManager;
import com.jalvatro.services.TaxEventsSchedulerService;

class ServiceSchedulerBase {

	void disableServices(Context context) {
		GeoCheckManager.getInstance().setInRealGame(false);
		GeoCheckManager.getInstance().setInSportsBook(false);
		GeoCheckManager.getInstance().cancelPendingChecks(context);

		SessionDurationManager.getInstance().markInGame(false);
		SessionDurationManager.getInstance().cancelUpdateAlarm(context);

		TaxEventsSchedulerService.stopTaxService(context);
	}
}
