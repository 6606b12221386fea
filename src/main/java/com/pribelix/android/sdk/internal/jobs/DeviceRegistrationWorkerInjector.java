/*
 * Writes the registrationHandler field of a DeviceRegistrationWorker directly, bypassing the app
 * component.
 */
package com.pribelix.android.sdk.internal.jobs;

import app.notifications.RegistrationHandler;

public final class DeviceRegistrationWorkerInjector {

  public static void setRegistrationHandler(DeviceRegistrationWorker target,
      RegistrationHandler registrationHandler) {
    target.registrationHandler = registrationHandler;
  }
}
