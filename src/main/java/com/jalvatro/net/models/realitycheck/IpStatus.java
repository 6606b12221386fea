package com.jalvatro.net.models.realitycheck;

/** IP status of the session: action 0 none, 1 terminate, 3 re-geolocate, -1 undefined. */
public class IpStatus {
    private Integer action;
    private Boolean changed;
    private String message;

    /** @return the action to take */
    public int getAction() {
        return action;
    }

    /** @return whether the IP changed */
    public boolean isChanged() {
        return changed;
    }

    /** @return the message to show */
    public String getMessage() {
        return message;
    }
}
