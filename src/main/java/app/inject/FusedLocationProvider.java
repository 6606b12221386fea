/*
 * Lets an injector obtain the fused location client: get() pulls the enabled flag and the context
 * from two providers and hands them to FusedLocationFactory.
 */
package app.inject;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FusedLocationProvider implements Factory<FusedLocationProviderClient> {
   private final Provider<Boolean> enabledProvider;
   private final Provider<Context> contextProvider;

   public FusedLocationProvider(Provider<Boolean> enabledProvider, Provider<Context> contextProvider) {
      this.enabledProvider = enabledProvider;
      this.contextProvider = contextProvider;
   }

   public static FusedLocationProvider create(Provider<Boolean> enabledProvider, Provider<Context> contextProvider) {
      return new FusedLocationProvider(enabledProvider, contextProvider);
   }

   /**
    * Static path for callers that already hold both values, so the providers are skipped.
    */
   public static FusedLocationProviderClient provideFusedLocationClient(Boolean enabled, Context context) {
      return FusedLocationFactory.createFusedLocationClient(enabled, context);
   }

   @Override
   public FusedLocationProviderClient get() {
      // Nothing is cached, so each call reads both providers again and may return a new client, or
      // null when disabled.
      return provideFusedLocationClient(this.enabledProvider.get(), this.contextProvider.get());
   }
}
