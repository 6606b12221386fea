/*
 * Writes the geoRegistrar field of a GeoRegistrationJobIntentService directly, bypassing the app
 * component.
 */
package com.pribelix.android.sdk.internal.intentservice;

import geofence.GeofenceService;

public final class GeoRegistrationJobIntentServiceInjector {

  public static void setGeoRegistrar(GeoRegistrationJobIntentService target,
      GeofenceService geoRegistrar) {
    target.geoRegistrar = geoRegistrar;
  }
}
