/*
 * Sets each injected field of a NotificationImportanceReceiver from outside the class, one static
 * setter per field. Each setter writes the package-private field that onReceive reads.
 */
package com.pribelix.android.sdk;

import app.notifications.RegistrationHandler;

import androidx.work.WorkManager;

public final class NotificationImportanceReceiverInjector {

    public static void setSettingsChangeDetector(NotificationImportanceReceiver target, RegistrationHandler settingsChangeDetector) {
        target.settingsChangeDetector = settingsChangeDetector;
    }

    public static void setWorkScheduler(NotificationImportanceReceiver target, WorkManager workScheduler) {
        target.workScheduler = workScheduler;
    }
}
