package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;

/**
 * Reads and writes one field value.
 *
 * @param <T> the value type
 * @param <R> the reader (XMLStreamReader or JsonStreamReader)
 * @param <W> the writer (XMLStreamWriter or JsonStreamWriter)
 */
public interface FieldHandler<T, R, W> {

    /**
     * Write the value to the output stream.
     */
    void marshal(T value, W outputStream, MarshallingContext marshalContext) throws MarshallingException;

    /**
     * Write the field with no value, e.g. an empty element.
     */
    void marshalEmpty(W outputStream, MarshallingContext marshalContext) throws MarshallingException;

    /**
     * Read the value at the reader's current position. XML handlers start on the value's start tag
     * and leave the reader on the event after its end tag; JSON handlers start on the value's
     * token.
     */
    T unmarshal(R inputStream) throws MarshallingException;
}
