package com.pribelix.android.sdk;

import notifications.DeviceRegistrationHandler;

import scheduling.WorkScheduler;

/**
 * Static setters for the receiver's package-private injected fields; this class must stay in the
 * same package to reach them.
 */
public final class NotificationImportanceReceiverInjector {

    public static void setSettingsChangeDetector(NotificationImportanceReceiver target, DeviceRegistrationHandler settingsChangeDetector) {
        target.settingsChangeDetector = settingsChangeDetector;
    }

    public static void setWorkScheduler(NotificationImportanceReceiver target, WorkScheduler workScheduler) {
        target.workScheduler = workScheduler;
    }
}
