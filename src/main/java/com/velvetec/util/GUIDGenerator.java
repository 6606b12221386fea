package com.velvetec.util;

import java.util.UUID;

/**
 * Makes the ids of sessions and requests.
 */
public class GUIDGenerator {
    /**
     * @return a new random GUID
     */
    public static String getGUID() {
        return UUID.randomUUID().toString();
    }
}
