package app.inject;

import android.content.Context;

import androidx.work.WorkManager;

public abstract class SettingsClientFactory {
   static WorkManager createWorkManager(Context context) {
      // Returns whatever WorkManager.getInstance gives for this context; nothing is cached here.
      return WorkManager.getInstance(context);
   }
}
