package com.velvetec.client;

/**
 * Thrown when a library the client needs is missing from the app.
 */
public class DependenciesNotFoundException extends Exception {
    /**
     * @param detail the missing library
     */
    public DependenciesNotFoundException(String detail) {
        super(detail);
    }
}
