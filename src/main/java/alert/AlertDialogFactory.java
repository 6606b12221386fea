package alert;

import android.app.Activity;

import androidx.annotation.StyleRes;

/** Holds what an activity's alert dialogs are built with: the activity, its callback and a style. */
public class AlertDialogFactory {
    private final Activity activity;
    private final Callback callback;
    private final int style;

    /** Receiver of the alert dialogs' answers. */
    public interface Callback {
    }

    /**
     * @param activity the activity the dialogs belong to
     * @param callback receiver of the answers
     * @param style    the dialogs' theme
     */
    public AlertDialogFactory(Activity activity, Callback callback, @StyleRes int style) {
        this.activity = activity;
        this.callback = callback;
        this.style = style;
    }
}
