package com.jalvatro.net.models.tax;

/** Session key of a tax request. */
public class TaxRequestData {
    private final String session;

    /** @param session the session key */
    public TaxRequestData(String session) {
        this.session = session;
    }
}
