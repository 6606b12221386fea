package com.velvetec.client;

/**
 * Thrown when the license can't be read (code 606).
 */
public class InvalidLicenseFormatException extends VelveTecClientException {
    /**
     * @param detail what is wrong with the license
     */
    public InvalidLicenseFormatException(String detail) {
        super(Error.INVALID_LICENSE_FORMAT, detail);
    }
}
