/*
 * Sets the two injected fields of an OLProcessLifecycleObserver from outside the class, one static
 * setter per field. The onStart and onStop handlers then read these fields.
 */
package com.pribelix.android.sdk;

import app.notifications.RegistrationHandler;

import dispatch.NotificationDispatcher;

public final class OLProcessLifecycleObserverInjector {

    public static void setStartHandler(OLProcessLifecycleObserver target, RegistrationHandler startHandler) {
        target.startHandler = startHandler;
    }

    public static void setSessionTracker(OLProcessLifecycleObserver target, NotificationDispatcher sessionTracker) {
        target.sessionTracker = sessionTracker;
    }
}
