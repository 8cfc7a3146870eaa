/*
 * JSON binding that consumes input without storing anything and writes nothing on output, so an
 * element with no real binding can be passed over while reading.
 */
package com.calbeto.data.api.marshalling.extension.binding;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;

/**
 * Ignore the field.  Used for skipping unknown elements and attributes.
 */
public class NoOpJsonBinding implements FieldBinding<JsonStreamReader, JsonStreamWriter> {

    /**
     * Name and handler are both null, so callers must not expect a real field behind this binding.
     */
    public String getFieldName() {
        return null;
    }

     public FieldHandler<?,JsonStreamReader, JsonStreamWriter> getValueHandler() {
        return null;
    }

    public void unmarshalTo(Object parentObject, JsonStreamReader inputStream) throws MarshallingException {
        // The current element's type is passed along so skipElement knows what kind of element it
        // is consuming.
        MarshallingUtils.skipElement(inputStream, inputStream.getElement().type);
    }

    public void marshalFrom(Object parentObject, JsonStreamWriter outputStream,
                            MarshallingContext marshalContext)
            throws MarshallingException {

        // Don't marshall this
    }

}
