package com.pribelix.android.sdk.internal.notification.remote;

import android.content.Intent;

/**
 * Told by the SDK when the user taps one of a notification's two action buttons.
 */
public interface NotificationActionCallback {
    /**
     * Called after the SDK has handled the action.
     *
     * @param action 1 for the first (accept) button, 2 for the second (decline) button
     * @param intent the intent the tap delivered
     */
    void onNotificationAction(int action, Intent intent);
}
