/*
 * XML binding that consumes input without storing anything and writes nothing on output, so an
 * element with no real binding can be passed over while reading.
 */
package com.calbeto.data.api.marshalling.extension.binding;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Ignore the field.  Used for skipping unknown elements and attributes.
 */
public class NoOpXmlBinding implements FieldBinding<XMLStreamReader, XMLStreamWriter> {

    /**
     * Name and handler are both null, so callers must not expect a real field behind this binding.
     */
    public String getFieldName() {
        return null;
    }

     public FieldHandler<?,XMLStreamReader, XMLStreamWriter> getValueHandler() {
        return null;
    }

    public void unmarshalTo(Object parentObject, XMLStreamReader inputStream) throws MarshallingException {
        // Unlike the JSON variant, no element type is passed; skipElement works from the reader
        // alone.
        MarshallingUtils.skipElement(inputStream);
    }

    public void marshalFrom(Object parentObject, XMLStreamWriter outputStream,
                            MarshallingContext marshalContext)
            throws MarshallingException {

        // Don't marshall this
    }

}
