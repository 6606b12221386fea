package com.jalvatro.net.models.realitycheck;

/** Reality-check status of the session. */
public class RealityCheck {
    private String nextCheck;

    /** @return when the next reality check is due (UTC, yyyy-MM-dd'T'k:m:s) */
    public String getNextCheck() {
        return nextCheck;
    }
}
