package com.pribelix.android.sdk;

import notifications.DeviceRegistrationHandler;

import session.SessionTracker;

/**
 * Assigns the observer's package-private fields directly, so it must stay in the observer's
 * package.
 */
public final class OLProcessLifecycleObserverInjector {

    public static void setStartHandler(OLProcessLifecycleObserver target, DeviceRegistrationHandler startHandler) {
        target.startHandler = startHandler;
    }

    public static void setSessionTracker(OLProcessLifecycleObserver target, SessionTracker sessionTracker) {
        target.sessionTracker = sessionTracker;
    }
}
