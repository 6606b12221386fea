/*
 * Writes the geofenceRefresher field of a GeofenceRefreshJobIntentService directly, bypassing the
 * app component.
 */
package com.pribelix.android.sdk.internal.intentservice;

import geofence.GeofenceService;

public final class GeofenceRefreshJobIntentServiceInjector {

  public static void setGeofenceRefresher(GeofenceRefreshJobIntentService target,
      GeofenceService geofenceRefresher) {
    target.geofenceRefresher = geofenceRefresher;
  }
}
