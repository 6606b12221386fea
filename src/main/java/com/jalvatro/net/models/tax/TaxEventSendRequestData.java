package com.jalvatro.net.models.tax;

/** Body of the lock-win acknowledgement: the session key. */
public class TaxEventSendRequestData {
    private final String session;

    /** @param session the session key */
    public TaxEventSendRequestData(String session) {
        this.session = session;
    }
}
