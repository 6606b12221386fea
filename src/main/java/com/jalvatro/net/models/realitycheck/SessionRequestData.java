package com.jalvatro.net.models.realitycheck;

/** Body of the common endpoint's session request. */
public class SessionRequestData {
    private SessionRequest sessionRequest;

    /** @param sessionRequest the statuses asked for */
    public void setSessionRequest(SessionRequest sessionRequest) {
        this.sessionRequest = sessionRequest;
    }
}
