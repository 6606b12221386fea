/*
 * Holds an amount, a last-update time and a status. Each setter only marks the object changed, so
 * observers hear of it once a caller invokes notifyObservers.
 */
package app.events;

import java.util.Observable;

public class ObservableState extends Observable {

	private long amount;
	private long lastUpdated;
	private int status;

	public int getStatus() {
		return status;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setAmount(long v) {
		amount = v;
		super.setChanged();
	}

	public void setStatus(int v) {
		status = v;
		super.setChanged();
	}

	public void setLastUpdated(long v) {
		lastUpdated = v;
		super.setChanged();
	}
}
