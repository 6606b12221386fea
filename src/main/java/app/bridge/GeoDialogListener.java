package app.bridge;

import android.view.View;

public interface GeoDialogListener {
    void onShow();

    void onConfirm();

    void onCancel();

    void onTimeout();

    void onRetry();

    /**
     * Shows an action with its click handler, a duration in milliseconds and a message.
     */
    void showAction(View.OnClickListener listener, long millis, String informMsg);
    void onClose();

    /** A real-money game URL was held because the geolocation check expired: show the check. */
    default void onBlocked() {
        onRetry();
    }
}
