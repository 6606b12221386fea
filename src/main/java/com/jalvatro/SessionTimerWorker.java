/*
 * A WorkManager task that asks SessionDurationManager to show its session dialog and then reports
 * success. Scheduling and timing are left to whoever enqueues it.
 */
package com.jalvatro;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SessionTimerWorker extends Worker {

    public SessionTimerWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        SessionDurationManager.getInstance().showSessionDialog();
        return Result.success();
    }
}
