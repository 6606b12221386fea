/*
 * Refreshes geofences as queued JobIntentService work and holds the work thread until the refresh
 * reports back. onHandleWork passes the intent and a callback to GeofenceService.refreshGeofences.
 * It then blocks on a one-count latch that either callback releases. This keeps the job open while
 * the asynchronous refresh runs, for at most 60 seconds.
 */
package com.pribelix.android.sdk.internal.intentservice;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import sdk.core.PribeLixManager;
import sdk.core.PribeLixSdk;

import geofence.GeofenceService;

import logging.Logger;

public class GeofenceRefreshJobIntentService extends JobIntentService {

  public static void enqueueGeofenceRefresh(Context context, @NonNull Intent work) {
    JobIntentService.enqueueWork(context, GeofenceRefreshJobIntentService.class, 31337, work);
  }

  @Inject GeofenceService geofenceRefresher;

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    // An intent with no action is dropped before any refresh starts.
    if (intent.getAction() == null) {
      Logger.warnWithTag("GeofenceRefreshJobIntentService", "Intent action was null - no work to do.");
      return;
    }

    if (geofenceRefresher != null) {
      // The count starts at 1. The first of onError or onSuccess brings it to 0 and wakes the
      // await below.
      final CountDownLatch latch = new CountDownLatch(1);
      geofenceRefresher.refreshGeofences(
          intent,
          new GeofenceService.Callback() {
            @Override
            public void onError() {
              Logger.errorWithTag("GeofenceRefreshJobIntentService", "Error encountered during job.");
              latch.countDown();
            }

            @Override
            public void onSuccess() {
              Logger.debugWithTag("GeofenceRefreshJobIntentService", "Job completed successfully.");
              latch.countDown();
            }
          });
      try {
        // If neither callback fires within 60 seconds, the boolean result is ignored and
        // onHandleWork returns anyway, which ends the job.
        latch.await(60, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // An interrupt ends the wait early, and it is only logged.
        Logger.exception("Geo fence refresh was interrupted", e);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ((PribeLixSdk)
      PribeLixManager.getInstance()).getAppComponent().inject(this);
  }
}
