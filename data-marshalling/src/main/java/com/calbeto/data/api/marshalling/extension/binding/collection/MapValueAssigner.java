/*
 * Stores a replacement value under a fixed key in a map; it is the map counterpart of
 * FieldValueAssigner.
 */
package com.calbeto.data.api.marshalling.extension.binding.collection;

import java.util.Map;

public class MapValueAssigner implements ValueAssigner {

    private Map<String, Object> parentMap;
    private String key;

    public MapValueAssigner(String key, Map<String, Object> parentMap) {

        // Both arguments are checked up front, so a bad setup fails at construction.
        if (key == null || parentMap == null)
            throw new NullPointerException();

        this.key = key;
        this.parentMap = parentMap;
    }

    public void assignValue(Object value) throws AssignmentException {
        try {
            parentMap.put(key, value);
        } catch (Exception error) {
            // Unlike FieldValueAssigner, this does not chain the underlying exception; only the
            // value and key appear in the message.
            throw new AssignmentException(String.format("Error assigning value %s to key %s in map", value, key));
        }
    }
}
