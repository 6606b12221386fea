/*
 * Holds one nullable text; setText marks it changed but leaves notifying observers to callers.
 */
package app.events;

import java.util.Observable;

public class ObservableText extends Observable {

	private String text = null;

	public String getText() {
		return text;
	}

	public void setText(String v) {
		text = v;
		super.setChanged();
	}
}
