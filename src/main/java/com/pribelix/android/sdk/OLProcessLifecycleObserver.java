package com.pribelix.android.sdk;

import notifications.DeviceRegistrationHandler;

import session.SessionTracker;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import javax.inject.Inject;

/**
 * Nothing in this class injects its fields; both must be set before the first onStart or onStop
 * call.
 */
public class OLProcessLifecycleObserver implements DefaultLifecycleObserver {

    @Inject DeviceRegistrationHandler startHandler;
    @Inject SessionTracker sessionTracker;


    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        sessionTracker.onAppStarted();
        // Passes no callback, so the registration outcome is not observed here.
        startHandler.registerDevice(null);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        sessionTracker.onAppStopped();
    }

}
