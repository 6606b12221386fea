/*
 * Reacts to a notification-settings broadcast by asking a RegistrationHandler whether the settings
 * differ. Only if they do, it enqueues a one-time DeviceRegistrationWorker request through
 * WorkManager. Both collaborators come from the app component of the singleton held by
 * PribeLixManager, and are filled in at the start of every onReceive.
 */
package com.pribelix.android.sdk;

import app.notifications.RegistrationHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import androidx.work.WorkManager;

import com.pribelix.android.sdk.internal.jobs.DeviceRegistrationWorker;

import sdk.core.PribeLixManager;
import sdk.core.PribeLixSdk;

import logging.Logger;

/**
 * A {@link BroadcastReceiver} implementation that receives calls when the notification settings change. If the settings
 * have changed, it schedules a device registration job.
 */
public class NotificationImportanceReceiver extends BroadcastReceiver {


  @Inject RegistrationHandler settingsChangeDetector;
  @Inject WorkManager workScheduler;

  void injectDependencies() {
    ((PribeLixSdk)PribeLixManager.getInstance()).getAppComponent().inject(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    // Runs before the null check, so the fields are set on every call, even one with no intent.
    injectDependencies();

    if (intent == null) {
      return;
    }

    Logger.debug("Received notification settings changed intent: " + intent.getAction());

    // When nothing has changed, no work is enqueued and the broadcast is only logged.
    if (settingsChangeDetector.haveSettingsChanged()) {
      Logger.info("Scheduling job to update notification settings.");
      workScheduler.enqueue(DeviceRegistrationWorker.buildOneTimeRequest());
    } else {
      Logger.info("Notification settings are unchanged. No work to do.");
    }
  }
}
