package com.jalvatro.net.models;

/** Bus event: close the geolocation dialog. */
public class DismissGeoDialogEvent {
}
