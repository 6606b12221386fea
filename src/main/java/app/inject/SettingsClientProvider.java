/*
 * Looks up WorkManager for a context and turns a null result into a NullPointerException through
 * Dagger's provides-method check.
 */
package app.inject;

import android.content.Context;

import androidx.work.WorkManager;

import dagger.internal.Preconditions;

public final class SettingsClientProvider {
   public static WorkManager provideWorkManager(Context context) {
      return Preconditions.checkNotNullFromProvides(SettingsClientFactory.createWorkManager(context));
   }
}
