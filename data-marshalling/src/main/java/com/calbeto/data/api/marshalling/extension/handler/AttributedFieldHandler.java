package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XML element handler that can write extra attributes on its element and report the attributes
 * it does not read. Collection elements, map values and custom values need one.
 */
public interface AttributedFieldHandler extends FieldHandler<Object, XMLStreamReader, XMLStreamWriter> {

    /**
     * Receives the attributes of the value's element that the handler did not use.
     */
    interface UnhandledAttributeCallback {
        void unhandledAttributeInNoNamespace(String localName, String value);

        void unhandledAttributeInOtherNamespace(String namespace, String localName, String value);
    }

    /**
     * Same as unmarshal(reader), reporting unused attributes to the callback; a null callback drops
     * them.
     */
    Object unmarshal(UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream) throws MarshallingException;

    /**
     * Same as marshal(value, writer, context), adding the given attributes (null for none) to the
     * value's element.
     */
    void marshal(Object value, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException;

    void marshalEmpty(Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException;
}
