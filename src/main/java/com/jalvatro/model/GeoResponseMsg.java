package com.jalvatro.model;

import com.google.gson.annotations.SerializedName;

/**
 * Geolocation message exchanged with the page: sent as the detail of a 'portal.nativeMessage'
 * event, and read back (its detail) from the page's postMessage calls.
 */
public class GeoResponseMsg {
    private Detail detail;

    /** @param detail the event detail */
    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    /** Event detail: the message type and, for responses, the check result. */
    public static class Detail {
        private String type;
        @SerializedName("payload")
        private Payload mPayload;

        /** @return the message type, e.g. START_GEO_CHECK_REQUEST */
        public String getType() {
            return type;
        }

        /** @param type the message type */
        public void setType(String type) {
            this.type = type;
        }

        /** @param payload the check result */
        public void setmPayload(Payload payload) {
            this.mPayload = payload;
        }

        /** Result of a geolocation check as the page reads it. */
        public static class Payload {
            private int responseCode;
            private String nextCheckTime;
            @SerializedName("isValid")
            private boolean valid;

            /** @param responseCode the backend's response code, 0 when the check passed */
            public void setResponseCode(int responseCode) {
                this.responseCode = responseCode;
            }

            /** @param nextCheckTime when the next check is due */
            public void setNextCheckTime(String nextCheckTime) {
                this.nextCheckTime = nextCheckTime;
            }

            /** @param valid whether the location is valid */
            public void setValid(boolean valid) {
                this.valid = valid;
            }
        }
    }
}
