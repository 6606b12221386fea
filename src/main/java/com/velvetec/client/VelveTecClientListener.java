package com.velvetec.client;

/**
 * Receives the result of a geolocation request, on the main thread.
 */
public interface VelveTecClientListener {
    /**
     * @param data the geolocation engine's reply (the packet to pass on to the operator's backend)
     */
    void onGeolocationAvailable(String data);

    /**
     * @param error        the error the request ended with
     * @param errorMessage details of the error
     */
    void onGeolocationFailed(Error error, String errorMessage);
}
