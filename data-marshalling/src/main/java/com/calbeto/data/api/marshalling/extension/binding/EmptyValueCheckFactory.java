package com.calbeto.data.api.marshalling.extension.binding;

import java.net.URI;

public class EmptyValueCheckFactory {

    private static final EmptyValueCheck StringCheck = new StringEmptyValueCheck();
    private static final EmptyValueCheck DefaultCheck = new DefaultEmptyValueCheck();

    /**
     * Obtain the appropriate empty-value check object for a collection of objects of the given type.
     */
    public static EmptyValueCheck getInstance(Class valueType) {
        // Object, String and URI values count as empty when null or their toString() is "". Any
        // other type is empty only when null.
        return (valueType == Object.class || valueType == String.class || valueType == URI.class) ?
                StringCheck : DefaultCheck;

    }
}
