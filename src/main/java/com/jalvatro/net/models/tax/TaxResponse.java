package com.jalvatro.net.models.tax;

import com.jalvatro.net.models.realitycheck.IpStatus;
import com.jalvatro.net.models.realitycheck.RealityCheck;
import com.jalvatro.net.models.realitycheck.TaxEventStatus;

/** Reply of the common endpoint: a status code and the session's statuses. */
public class TaxResponse {
    private int status;
    private Data data;

    /** @return 0 when the request was handled, else an error code */
    public int getStatus() {
        return status;
    }

    /** @return the statuses */
    public Data getData() {
        return data;
    }

    /** The session's reality-check, IP and tax-event statuses. */
    public static class Data {
        private RealityCheck realityCheckStatus;
        private IpStatus ipStatus;
        private TaxEventStatus taxEventStatus;

        /** @return the reality-check status */
        public RealityCheck getRealityCheckStatus() {
            return realityCheckStatus;
        }

        /** @return the IP status */
        public IpStatus getIpStatus() {
            return ipStatus;
        }

        /** @return the tax-event status */
        public TaxEventStatus getTaxEventStatus() {
            return taxEventStatus;
        }
    }
}
