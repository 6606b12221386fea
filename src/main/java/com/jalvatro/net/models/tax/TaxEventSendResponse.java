package com.jalvatro.net.models.tax;

/** Reply of the lock-win acknowledgement; the app only forwards it to Sentry. */
public class TaxEventSendResponse {
}
