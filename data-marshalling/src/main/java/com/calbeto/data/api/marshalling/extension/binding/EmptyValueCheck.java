package com.calbeto.data.api.marshalling.extension.binding;

/**
 * Strategy object for determining whether a value object should be considered to be empty.
 * For example, empty strings may be considered to be empty values.
 */
public interface EmptyValueCheck {
    /**
     * True means the value is dropped rather than stored when unmarshalled.
     */
    boolean isEmpty(Object value);
}
