package com.jalvatro.net.models.realitycheck;

/** Tax-event status of the session: whether winnings are locked, and the dialog to show. */
public class TaxEventStatus {
    private Boolean locked;
    private String message;
    private String button;
    private String url;
    private Long delay;

    /** @return whether the session is locked by a tax event */
    public boolean getLocked() {
        return locked;
    }

    /** @return the message to show */
    public String getMessage() {
        return message;
    }

    /** @return the button text */
    public String getButton() {
        return button;
    }

    /** @return the site path the button opens */
    public String getUrl() {
        return url;
    }

    /** @return the delay before showing, in seconds */
    public long getDelay() {
        return delay;
    }
}
