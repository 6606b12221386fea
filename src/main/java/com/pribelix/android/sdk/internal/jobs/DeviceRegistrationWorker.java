/*
 * Defines the WorkManager job that registers the device. One factory builds a daily periodic
 * request that runs only on a connected network with a battery that is not low. The other builds
 * an unconstrained one-time request, which NotificationImportanceReceiver enqueues. When
 * WorkManager starts the worker, startWork fills registrationHandler from the app component. It
 * returns a future that completes with success or failure once registerDevice calls back.
 */
package com.pribelix.android.sdk.internal.jobs;

import app.notifications.RegistrationHandler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import sdk.core.PribeLixManager;
import sdk.core.PribeLixSdk;

public class DeviceRegistrationWorker extends ListenableWorker {

  @Inject RegistrationHandler registrationHandler;

  public DeviceRegistrationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams
  ) {
    super(context, workerParams);
  }

  public static PeriodicWorkRequest buildPeriodicRequest() {


    // constraints that must be satisfied for work to run
    Constraints constraints =
      new Constraints.Builder()
        .setRequiresBatteryNotLow(true)
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();

    // The two factories use different tags, so periodic and one-time runs can be looked up or
    // cancelled separately by tag.
    return new PeriodicWorkRequest.Builder(
      DeviceRegistrationWorker.class, 1, TimeUnit.DAYS)
      .addTag("com.pribelix.sdk.DEVICE_REGISTRATION_WORKER_PERIODIC_TAG")
      .setConstraints(constraints)
      .build();

  }

  public static WorkRequest buildOneTimeRequest() {

    return new OneTimeWorkRequest.Builder(
      DeviceRegistrationWorker.class)
      .addTag("com.pribelix.sdk.DEVICE_REGISTRATION_WORKER_TAG")
      .build();

  }

  private static void completeWithResult(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer, boolean success) {
    // The callback's boolean maps straight to the result: true gives success and false gives
    // failure, with no retry.
    completer.set(success ? ListenableWorker.Result.success() : ListenableWorker.Result.failure());
  }

  private Object startRegistration(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {

    // The future stays pending until registerDevice invokes this callback and it sets the
    // completer.
    registrationHandler.registerDevice(
      (success) -> {
        completeWithResult(completer, success);
      });

    // debug string
    return "DeviceRegistrationWorker operation";
  }

  @NonNull
  @Override
  public ListenableFuture<ListenableWorker.Result> startWork() {

    // inject dependencies
    injectDependencies();

    return CallbackToFutureAdapter.getFuture(
      (completer
      ) -> {
        return startRegistration(completer);
      });
  }

  protected void injectDependencies() {
    ((PribeLixSdk)PribeLixManager.getInstance()).
      getAppComponent().inject(this);
  }
}
