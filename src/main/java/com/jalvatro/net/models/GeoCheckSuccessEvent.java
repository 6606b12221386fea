package com.jalvatro.net.models;

/** Bus event: the geolocation check passed; the held game URL may load. */
public class GeoCheckSuccessEvent {
    private final String url;

    /** @param url the URL to load */
    public GeoCheckSuccessEvent(String url) {
        this.url = url;
    }

    /** @return the URL to load */
    public String getUrl() {
        return url;
    }
}
