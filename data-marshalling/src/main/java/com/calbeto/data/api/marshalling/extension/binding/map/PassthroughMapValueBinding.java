/*
 * Reads and writes a map entry value through a single FieldHandler, with no collection handling.
 */
package com.calbeto.data.api.marshalling.extension.binding.map;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * MapValueBinding for values that are non-collections.  This binding is simply a pass through to the underlying field
 * handler.
 */
public class PassthroughMapValueBinding implements MapValueBinding {
    /**
     * Handler used unchanged in both directions and returned by getValueHandler.
     */
    private FieldHandler<Object, XMLStreamReader, XMLStreamWriter> valueHandler;
    public PassthroughMapValueBinding(FieldHandler<Object, XMLStreamReader, XMLStreamWriter> valueHandler) {
        this.valueHandler = valueHandler;

    }

    public void marshalValue(Object value, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException {
        valueHandler.marshal(value, writer, context);
    }

    public void unmarshalValue(Map valueParent, String valueKey, XMLStreamReader reader) throws MarshallingException {
        Object value = valueHandler.unmarshal(reader);
        // A null result from the handler stores nothing, so an absent key stays absent and any
        // value already under that key is kept.
        if (value != null) {
            valueParent.put(valueKey, value);
        }
    }

    public FieldHandler<Object, XMLStreamReader, XMLStreamWriter> getValueHandler() {
        return valueHandler;
    }
}
