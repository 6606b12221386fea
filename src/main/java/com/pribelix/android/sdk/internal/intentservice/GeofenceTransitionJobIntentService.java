/*
 * Handles geofence transition intents as queued JobIntentService work. Each intent is decoded into
 * a GeofencingEvent. Error events are logged with their code, and other events go to
 * GeofenceService.checkGeofences, whose returned count is logged. Failures are logged rather than
 * rethrown, so a bad event ends only its own work item.
 */
package com.pribelix.android.sdk.internal.intentservice;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.location.GeofencingEvent;

import javax.inject.Inject;

import sdk.core.PribeLixManager;
import sdk.core.PribeLixSdk;

import geofence.GeofenceService;

import logging.Logger;

/**
 * This class handles geofence transition intents and checks the triggered geofences for messages.
 */
public class GeofenceTransitionJobIntentService extends JobIntentService {

  public static void enqueueGeofenceTransition(Context context, @NonNull Intent work) {
    JobIntentService.enqueueWork(context, GeofenceTransitionJobIntentService.class, 31338, work);
  }

  @Inject GeofenceService geofenceEventHandler;

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    if (geofenceEventHandler != null) {
      try {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
          Logger.error("Geofence event error code:" + geofencingEvent.getErrorCode());
        } else {
          // checkGeofences can throw InterruptedException, since the checked catch below would not
          // compile otherwise. That case is logged separately from other failures.
          int geofenceCount = geofenceEventHandler.checkGeofences(geofencingEvent);
          Logger.debug("Finished checking " + geofenceCount + " geofences for messages.");
        }
      } catch (InterruptedException e) {
        Logger.exception(
            "Checking for geofence messages was interrupted", e);
      } catch (Exception e) {
        // Any other exception, including one raised while decoding the intent, is logged and the
        // work item ends normally.
        Logger.exception("Unable to process geofence event", e);
      }
    } else {
      Logger.debug("No service available to deliver geofence messages");
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ((PribeLixSdk)
      PribeLixManager.getInstance()).getAppComponent().inject(this);
  }
}
