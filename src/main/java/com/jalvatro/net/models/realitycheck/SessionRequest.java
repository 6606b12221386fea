package com.jalvatro.net.models.realitycheck;

/** The statuses the session request asks the site for. */
public class SessionRequest {
    private IpStatus ipStatus;
    private TaxEventStatus taxEventStatus;
    private RealityCheck realityCheck;

    /** @param ipStatus the IP status asked for */
    public void setIpStatus(IpStatus ipStatus) {
        this.ipStatus = ipStatus;
    }

    /** @param taxEventStatus the tax-event status asked for */
    public void setTaxEventStatus(TaxEventStatus taxEventStatus) {
        this.taxEventStatus = taxEventStatus;
    }

    /** @param realityCheck the reality-check status asked for */
    public void setRealityCheck(RealityCheck realityCheck) {
        this.realityCheck = realityCheck;
    }
}
