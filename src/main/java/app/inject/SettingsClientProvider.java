package app.inject;

import android.content.Context;

import work.WorkScheduler;

import dagger.internal.Preconditions;

public final class SettingsClientProvider {
   public static WorkScheduler provideSettingsClient(Context context) {
      // Throws NullPointerException if the factory returns null, instead of passing null on.
      return Preconditions.checkNotNullFromProvides(SettingsClientFactory.createSettingsClient(context));
   }
}
