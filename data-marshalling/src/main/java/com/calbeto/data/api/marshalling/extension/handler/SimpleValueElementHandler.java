/*
 * Reads and writes one simple value as a complete element, turning its text into a value and back
 * through the converter. Reading must start with the reader on the element's start tag and ends
 * with it on the event after the end tag, so a parent can go on with its next child; attributes
 * are only passed to the callback, never stored. The shorter overloads pass null for the callback
 * or the extra attributes. A null value is routed to marshalEmpty, so the element still appears in
 * the output.
 */
package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.extension.OverridableName;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a simple value as the text of its own element, {namespace}name, converted by the
 * converter. The element has no attributes of its own, so every attribute read is reported as
 * unhandled.
 */
public class SimpleValueElementHandler extends AbstractXmlHandler implements AttributedFieldHandler {

    /**
     * Used in both directions, so whatever string it writes has to convert back to an equal value
     * on reading.
     */
    private Converter converter;

    public SimpleValueElementHandler(String namespace, OverridableName name, Converter converter) {
        super(namespace, name);
        this.converter = converter;
    }

    /**
     * With no callback the element's attributes are ignored.
     */
    public Object unmarshal(XMLStreamReader inputStream) throws MarshallingException {
        return unmarshal(null, inputStream);
    }

    /**
     * The element text is handed to the converter as it is, so an empty element reads as the
     * conversion of "".
     */
    @SuppressWarnings("unchecked")
    public Object unmarshal(UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream) throws MarshallingException {
        verifyStartTag(inputStream);

        // Attributes in no namespace and those with a namespace go to different callback methods;
        // for example an unprefixed id="5" arrives as unhandledAttributeInNoNamespace("id", "5").
        if (attributeCallback != null) {
            for (int i = 0; i < inputStream.getAttributeCount(); i++) {
                String attributeNamespace = inputStream.getAttributeNamespace(i);
                if (attributeNamespace == null || attributeNamespace.equals("")) {
                    attributeCallback.unhandledAttributeInNoNamespace(inputStream.getAttributeLocalName(i),
                            inputStream.getAttributeValue(i));
                } else {
                    attributeCallback.unhandledAttributeInOtherNamespace(attributeNamespace,
                            inputStream.getAttributeLocalName(i), inputStream.getAttributeValue(i));
                }
            }
        }

        // getElementText fails on a child element inside this one, and that StAX error is wrapped
        // with the element's qualified name.
        try {
            // getElementText leaves the reader on the end tag; next() steps past it.
            String text = inputStream.getElementText();
            inputStream.next();
            return converter.convertFromString(text);
        } catch (XMLStreamException e) {
            throw new MarshallingException(String.format("Error reading element {%s}%s", getNamespace(), getName()), e);
        }
    }

    public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        marshal(value, null, outputStream, marshalContext);
    }

    /**
     * A null value is written as an empty element.
     */
    @SuppressWarnings("unchecked")
    public void marshal(Object value, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        if (value == null) {
            marshalEmpty(additionalAttributes, outputStream, marshalContext);
            return;
        }

        try {
            // The value is converted before the start tag is written, so a converter failure
            // leaves no half-written element behind.
            String text = converter.convertToString(value);
            writeStartElement(outputStream);
            MarshallingUtils.writeAttributes(additionalAttributes, outputStream);
            // A null string from the converter still gives the start and end tags, just with no
            // text between them.
            if (text != null) {
                outputStream.writeCharacters(text);
            }
            outputStream.writeEndElement();
        } catch (XMLStreamException e) {
            throw new MarshallingException(String.format("Error writing element {%s}%s", getNamespace(), getName()), e);
        }
    }

    /**
     * Also used for a null value: an element carrying only the extra attributes and no content.
     */
    public void marshalEmpty(Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        writeEmptyElement(additionalAttributes, outputStream);
    }
}
