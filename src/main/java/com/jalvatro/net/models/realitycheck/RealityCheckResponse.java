package com.jalvatro.net.models.realitycheck;

/** Reply of the reality-check acknowledgement: session duration and losses, as the site formats them. */
public class RealityCheckResponse {
    private String session_duration;
    private String losses;

    /** @return the session duration */
    public String getSession_duration() {
        return session_duration;
    }

    /** @return the losses (wager amount) */
    public String getLosses() {
        return losses;
    }
}
