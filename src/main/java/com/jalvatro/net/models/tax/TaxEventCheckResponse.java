package com.jalvatro.net.models.tax;

/** Reply of the lock-win status query. */
public class TaxEventCheckResponse {
    private Data data;

    /** @return the tax-event notice, may be null */
    public Data getData() {
        return data;
    }

    /** A tax-event notice: whether to show it, its texts and its delay in seconds. */
    public static class Data {
        private boolean notify;
        private String message;
        private String button;
        private long delay;

        /** @return whether to show the notice */
        public boolean getNotify() {
            return notify;
        }

        /** @return the message */
        public String getMessage() {
            return message;
        }

        /** @return the button text */
        public String getButton() {
            return button;
        }

        /** @return the delay before showing, in seconds */
        public long getDelay() {
            return delay;
        }
    }
}
