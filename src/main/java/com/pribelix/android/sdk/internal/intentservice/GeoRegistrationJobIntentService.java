/*
 * Restores the geo-services registration as queued JobIntentService work. Callers enqueue an
 * intent, and onCreate has the app component fill geoRegistrar. onHandleWork then runs on the
 * service's background thread, ignores the intent's contents and calls restoreRegistration.
 */
package com.pribelix.android.sdk.internal.intentservice;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import javax.inject.Inject;

import sdk.core.PribeLixManager;
import sdk.core.PribeLixSdk;

import geofence.GeofenceService;

import logging.Logger;

public class GeoRegistrationJobIntentService extends JobIntentService {

  public static void enqueueGeoRegistration(Context context, Intent work) {
    // JobIntentService expects one fixed job ID for each service class. The sibling geofence
    // services each use a different ID.
    JobIntentService.enqueueWork(context, GeoRegistrationJobIntentService.class, 31339, work);
  }

  @Inject GeofenceService geoRegistrar;

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    // If injection left the field null, the work item ends without doing anything.
    if (geoRegistrar != null) {
      Logger.verbose("Restoring geo services registration");
      geoRegistrar.restoreRegistration();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ((PribeLixSdk)
      PribeLixManager.getInstance()).getAppComponent().inject(this);
  }
}
