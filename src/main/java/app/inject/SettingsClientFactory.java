package app.inject;

import android.content.Context;

import work.WorkScheduler;

public abstract class SettingsClientFactory {
   static WorkScheduler createSettingsClient(Context context) {
      // Returns whatever WorkScheduler.getInstance gives for this context; nothing is cached here.
      return WorkScheduler.getInstance(context);
   }
}
