/*
 * Links the app's lifecycle to the notification code. When the observed owner starts, the
 * dispatcher is told the app started and then the device is registered. When it stops, only the
 * dispatcher is told.
 */
package com.pribelix.android.sdk;

import app.notifications.RegistrationHandler;

import dispatch.NotificationDispatcher;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import javax.inject.Inject;

public class OLProcessLifecycleObserver implements DefaultLifecycleObserver {

    @Inject RegistrationHandler startHandler;
    @Inject NotificationDispatcher sessionTracker;


    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        sessionTracker.onAppStarted();
        // Passes null where DeviceRegistrationWorker passes a completion callback, so nothing here
        // waits on the result.
        startHandler.registerDevice(null);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        sessionTracker.onAppStopped();
    }

}
