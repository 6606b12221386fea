package com.velvetec.client;

/**
 * Thrown when the location permissions are not granted.
 */
public class PermissionNotGrantedException extends Exception {
    /**
     * @param detail the missing permission
     */
    public PermissionNotGrantedException(String detail) {
        super(detail);
    }
}
