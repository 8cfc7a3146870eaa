package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.MarshallingException;

/**
 * A structure handler that can fill an object it is given instead of creating one. A structure
 * without a field of its own is filled into its parent object.
 */
public interface ProvidedStructureHandler<T, R, W> extends FieldHandler<T, R, W> {

    /**
     * Read the structure into the given object, or into a new one when it is null, and return it.
     */
    T unmarshal(T structure, R inputStream) throws MarshallingException;
}
