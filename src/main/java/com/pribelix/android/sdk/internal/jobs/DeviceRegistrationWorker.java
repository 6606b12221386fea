package com.pribelix.android.sdk.internal.jobs;

import notifications.DeviceRegistrationHandler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import scheduling.NetworkType;
import scheduling.PeriodicWorkRequestSpec;
import scheduling.WorkConstraints;
import scheduling.WorkRequest;
import scheduling.WorkRequestSpec;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import core.SdkManager;
import core.SdkInstance;

/**
 * WorkManager creates this through the two-argument constructor, so dependencies are injected in
 * startWork instead of being passed in.
 */
public class DeviceRegistrationWorker extends ListenableWorker {

  @Inject DeviceRegistrationHandler registrationHandler;

  public DeviceRegistrationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams
  ) {
    super(context, workerParams);
  }

  public static PeriodicWorkRequestSpec buildPeriodicRequest() {


    // constraints that must be satisfied for work to run
    WorkConstraints constraints =
      new WorkConstraints.WorkConstraintsBuilder()
        .requireCondition(true)
        .setNetworkType(NetworkType.CONNECTED)
        .build();

    // Repeats once a day and runs only while a network connection is available. Its tag differs
    // from the one-time request's, so the two can be told apart.
    return new PeriodicWorkRequestSpec.PeriodicWorkRequestBuilder(
      DeviceRegistrationWorker.class, 1, TimeUnit.DAYS)
      .addTag("com.pribelix.sdk.DEVICE_REGISTRATION_WORKER_PERIODIC_TAG")
      .setConstraints(constraints)
      .build();

  }

  public static WorkRequest buildOneTimeRequest() {

    // No constraints are set here, unlike the periodic request, so it may run without a network.
    return new WorkRequestSpec.WorkRequestBuilder(
      DeviceRegistrationWorker.class)
      .addTag("com.pribelix.sdk.DEVICE_REGISTRATION_WORKER_TAG")
      .build();

  }

  private static void completeWithResult(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer, boolean success) {
    // False maps to failure, which WorkManager does not retry.
    completer.set(success ? ListenableWorker.Result.success() : ListenableWorker.Result.failure());
  }

  private Object startRegistration(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {

    // If the handler never invokes the callback, the future never completes and the work stays
    // running.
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

    // The resolver runs inside getFuture, so injection has to come first. The string it returns
    // only labels the future.
    return CallbackToFutureAdapter.getFuture(
      (completer
      ) -> {
        return startRegistration(completer);
      });
  }

  protected void injectDependencies() {
    ((SdkInstance)SdkManager.getInstance()).
      getAppComponent().inject(this);
  }
}
