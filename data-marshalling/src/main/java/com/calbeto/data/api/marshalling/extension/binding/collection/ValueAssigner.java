/*
 * Callback that stores a value into its owner, such as a field or map entry.
 */
package com.calbeto.data.api.marshalling.extension.binding.collection;

public interface ValueAssigner {
    void assignValue(Object value) throws AssignmentException;
}
