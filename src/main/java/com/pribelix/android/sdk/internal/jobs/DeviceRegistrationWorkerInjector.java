package com.pribelix.android.sdk.internal.jobs;

import notifications.DeviceRegistrationHandler;

/**
 * Sets the worker's package-private field, so it must stay in that package.
 */
public final class DeviceRegistrationWorkerInjector {

  public static void setRegistrationHandler(DeviceRegistrationWorker target,
      DeviceRegistrationHandler registrationHandler) {
    target.registrationHandler = registrationHandler;
  }
}
