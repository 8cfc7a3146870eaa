package com.calbeto.data.api.marshalling.extension.binding.map;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Interface for a binding that handles the value of a map entry.  This value is customized for dealing with possible
 * collections, which are treated differently.
 *
 * For non-collection values, this binding simply
 * will use a FieldHandler to handle the marshalling and unmarshalling. When a collection is detected, the binding
 * type changes behavior to deal with the values of the collection, which in reality are treated as multiple values
 * on the same map entry.
 */
public interface MapValueBinding {
    /**
     * A null or empty value may write nothing at all, leaving the map element with only its key.
     */
    public void marshalValue(Object value, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException;

    /**
     * Stores the result under valueKey in valueParent. This can be called several times for one
     * key, once per value element.
     */
    public void unmarshalValue(Map valueParent, String valueKey, XMLStreamReader reader) throws MarshallingException;

    public FieldHandler<Object, XMLStreamReader, XMLStreamWriter> getValueHandler();
}
