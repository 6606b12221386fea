package com.velvetec.client;

/**
 * Base of the exceptions a geolocation request throws; the message carries the error code.
 */
public class VelveTecClientException extends RuntimeException {
    /**
     * @param error  the client error this exception stands for
     * @param detail what went wrong
     */
    public VelveTecClientException(Error error, String detail) {
        super(error.getCode() + " " + error.getMessage() + ": " + detail);
    }
}
