package com.calbeto.data.api.marshalling.extension.binding;

/**
 * {@link EmptyValueCheck} implementation for string objects.  Determined that an object is empty if the value is
 * null or zero length.
 */
public class StringEmptyValueCheck implements EmptyValueCheck {

    /**
     * Any object qualifies, not only strings. For example, a URI or other Object whose toString()
     * is "" counts as empty.
     */
    public boolean isEmpty(Object value) {
        return (value == null || value.toString().equals(""));
    }
}
