package com.velvetec.client;

/**
 * The results a geolocation can end with: NONE, or one of the client error codes 600 to 609.
 */
public enum Error {
    NONE(0, "No error"),
    UNEXPECTED(600, "Unexpected error"),
    NETWORK_CONNECTION(602, "No network connection"),
    SERVER_COMMUNICATION(603, "Server communication error"),
    CLIENT_SUSPENDED(604, "The client is suspended"),
    DISABLED_SOLUTION(605, "The solution is disabled"),
    INVALID_LICENSE_FORMAT(606, "Invalid license format"),
    CLIENT_LICENSE_UNAUTHORIZED(607, "The client license is not authorized"),
    LICENSE_EXPIRED(608, "The license has expired"),
    INVALID_CUSTOM_FIELDS(609, "Invalid custom fields");

    private final int code;
    private final String message;

    Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * @return the numeric code of this error
     */
    public int getCode() {
        return code;
    }

    /**
     * @return a short description of this error
     */
    public String getMessage() {
        return message;
    }
}
