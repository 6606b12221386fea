/*
 * Sets each injected field of a LocalNotificationWorker from outside the class, one static setter
 * per field. These are the sender and the displayer that startWork and showNotification use.
 */
package com.pribelix.android.sdk.internal.jobs;

import app.notifications.LocalNotificationDisplayer;

import splittest.NotificationSender;

public final class LocalNotificationWorkerInjector {

  public static void setNotificationSender(LocalNotificationWorker target,
      NotificationSender notificationSender) {
    target.notificationSender = notificationSender;
  }

  public static void setLocalNotificationDisplayer(LocalNotificationWorker target,
      LocalNotificationDisplayer localNotificationDisplayer) {
    target.localNotificationDisplayer = localNotificationDisplayer;
  }
}
