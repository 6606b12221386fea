/*
 * Creates the fused location client from a context, or none at all when location is switched off.
 */
package app.inject;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

public abstract class FusedLocationFactory {
   // Returns null when location support is disabled.
   static FusedLocationProviderClient createFusedLocationClient(Boolean isEnabled, Context context) {
      // A null flag throws NullPointerException when it is unboxed for the condition.
      return isEnabled ? LocationServices.getFusedLocationProviderClient(context) : null;
   }
}
