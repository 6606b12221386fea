/*
 * A WorkManager task that, each time it runs, broadcasts the geo check trigger action through the
 * application context. It reports success without waiting for any receiver.
 */
package com.jalvatro;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class GeoCheckWorker extends Worker {


    public GeoCheckWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        getApplicationContext().sendBroadcast(new Intent("com.resortscasino.pro.GEO_CHECK_TRIGGER_ACTION"));
        return Result.success();
    }
}
