package com.jalvatro.net.models;

/** Bus event: load the main site page in the WebView. */
public class LoadMainPage {
}
