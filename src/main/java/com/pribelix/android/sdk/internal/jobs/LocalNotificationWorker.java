/*
 * Shows a local notification as WorkManager work. startWork reads the text and campaign from the
 * input data and asks NotificationSender.splitTestNotification for the content. If the content is
 * null, the callback completes at once. Otherwise, on a background executor, it passes the text,
 * campaign, activity class name and non-OL_ input entries to LocalNotificationDisplayer, then
 * completes. Every completion path reports success.
 */
package com.pribelix.android.sdk.internal.jobs;

import app.notifications.LocalNotificationDisplayer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import splittest.NotificationSender;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import core.NotificationContent;
import sdk.core.PribeLixManager;
import sdk.core.PribeLixSdk;

public class LocalNotificationWorker extends ListenableWorker {

  @Inject NotificationSender notificationSender;
  @Inject LocalNotificationDisplayer localNotificationDisplayer;

  public LocalNotificationWorker(
    Context appContext, WorkerParameters params
  ) {
    super(appContext, params);
  }

  /**
   * Copies each input entry whose key does not start with OL_ and whose value is a String.
   * Data.getString returns null for other value types, so those entries are left out. For example,
   * given OL_TEXT=Hi, promo=spring and count=3 as an int, the result is {promo=spring}.
   */
  public static Map<String, String> extractCustomData(Data data) {

    Map<String, String> customData = new HashMap<>();

    for (String key : data.getKeyValueMap().keySet()) {
      if (!key.startsWith("OL_") && data.getString(key) != null) {
        customData.put(key, data.getString(key));
      }
    }

    return customData;
  }

  private void showNotification(Data data, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer,
      NotificationContent notificationContent) {

    // Null content means nothing is shown, yet the work still succeeds.
    if (notificationContent != null) {
      String text = notificationContent.getText();
      String campaign = notificationContent.getCampaign();

      Map<String, String> customData = extractCustomData(data);

      String activityClassName = data.getString("OL_NOTIFICATION_ACTIVITY_CLASS_NAME");
      // The displayer may fetch a big picture, which blocks, so it runs off the main thread.
      getBackgroundExecutor().execute(() -> {
        localNotificationDisplayer.showLocalNotification(text, customData, campaign, activityClassName);
        // The completer is set only after showLocalNotification returns, so WorkManager treats the
        // work as running until then.
        completer.set(ListenableWorker.Result.success());
      });
      return;
    }

    completer.set(ListenableWorker.Result.success());
  }

  private Object requestNotification(
      String text, String campaign, Data data, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {

    // request notification
    notificationSender.splitTestNotification(text, campaign, (notificationContent) -> {
      showNotification(data, completer, notificationContent);
    });

    // debug string
    return "LocalNotificationService.splitTestNotification operation";
  }

  @NonNull
  @Override
  public ListenableFuture<ListenableWorker.Result> startWork() {

    // This runs before getFuture, which calls the resolver immediately and so needs
    // notificationSender already set.
    injectDependencies();

    Data input = getInputData();
    String text = input.getString("OL_TEXT");
    String campaign = input.getString("OL_CAMPAIGN");

    return CallbackToFutureAdapter.getFuture(
      (completer) -> {
        return requestNotification(text, campaign, input, completer);
      });
  }

  protected void injectDependencies() {
    ((PribeLixSdk)PribeLixManager.getInstance()).getAppComponent().inject(this);

  }
}
