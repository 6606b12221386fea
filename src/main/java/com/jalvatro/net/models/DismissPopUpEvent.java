package com.jalvatro.net.models;

/** Bus event: close the session-duration dialog. */
public class DismissPopUpEvent {
}
