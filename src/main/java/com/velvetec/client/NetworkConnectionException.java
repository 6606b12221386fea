package com.velvetec.client;

/**
 * Thrown when a geolocation is requested while the device is offline (code 602).
 */
public class NetworkConnectionException extends VelveTecClientException {
    /**
     * @param detail what went wrong
     */
    public NetworkConnectionException(String detail) {
        super(Error.NETWORK_CONNECTION, detail);
    }
}
