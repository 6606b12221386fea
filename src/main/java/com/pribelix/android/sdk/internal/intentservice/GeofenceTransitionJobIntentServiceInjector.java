/*
 * Writes the geofenceEventHandler field of a GeofenceTransitionJobIntentService directly,
 * bypassing the app component.
 */
package com.pribelix.android.sdk.internal.intentservice;

import geofence.GeofenceService;

public final class GeofenceTransitionJobIntentServiceInjector {

  public static void setGeofenceEventHandler(GeofenceTransitionJobIntentService target,
      GeofenceService geofenceEventHandler) {
    target.geofenceEventHandler = geofenceEventHandler;
  }
}
