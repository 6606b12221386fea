package com.jalvatro.net.models;

/** Bus event: load the given URL in the WebView. */
public class LoadUrlEvent {
    private final String url;

    /** @param url the URL to load */
    public LoadUrlEvent(String url) {
        this.url = url;
    }

    /** @return the URL to load */
    public String getUrl() {
        return url;
    }
}
