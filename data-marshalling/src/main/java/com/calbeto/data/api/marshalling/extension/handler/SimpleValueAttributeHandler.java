package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.extension.OverridableName;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a simple value as an attribute of the enclosing element, so it must be written right
 * after that element's start tag and read while the reader is still on it. The reader is never
 * moved. A null namespace gives an unqualified attribute.
 */
public class SimpleValueAttributeHandler extends AbstractXmlHandler {

    private Converter converter;

    public SimpleValueAttributeHandler(String namespace, OverridableName name, Converter converter) {
        super(namespace, name);
        this.converter = converter;
    }

    /**
     * Returns null when the enclosing element has no such attribute.
     */
    public Object unmarshal(XMLStreamReader inputStream) throws MarshallingException {
        String value = inputStream.getAttributeValue(getNamespace(), getName());
        return (value != null) ? converter.convertFromString(value) : null;
    }

    @SuppressWarnings("unchecked")
    public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        if (value == null) {
            return;
        }
        writeAttribute(converter.convertToString(value), outputStream);
    }

    /**
     * Writes the attribute with an empty value.
     */
    @Override
    public void marshalEmpty(XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        writeAttribute("", outputStream);
    }

    private void writeAttribute(String value, XMLStreamWriter outputStream) throws MarshallingException {
        if (value == null) {
            return;
        }
        try {
            if (getNamespace() == null || getNamespace().equals("")) {
                outputStream.writeAttribute(getName(), value);
            } else {
                outputStream.writeAttribute(getNamespace(), getName(), value);
            }
        } catch (XMLStreamException e) {
            throw new MarshallingException(String.format("Error writing attribute {%s}%s", getNamespace(), getName()), e);
        }
    }
}
