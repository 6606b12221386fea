package com.velvetec.client;

import java.util.HashMap;

/**
 * Operator fields sent with each geolocation (custom_fields of the engine request).
 */
public class CustomFields {
    private final HashMap<String, String> fields = new HashMap<>();

    /**
     * Sets a field, replacing any earlier value under the same id.
     */
    public void put(String id, String value) {
        fields.put(id, value);
    }

    /**
     * @return the fields by id
     */
    public HashMap<String, String> getCustomFields() {
        return fields;
    }
}
