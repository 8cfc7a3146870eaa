/*
 * Reads and writes a simple value as bare text inside the enclosing element, with no tag of its
 * own, so marshal must be called while that element is open and unmarshal while the reader sits on
 * its text. A null value, or a value the converter turns into null, writes nothing. Reading such
 * an element back then finds no text event and converts the empty string.
 */
package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.extension.OverridableName;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a simple value as the text content of the enclosing element. Reading starts on a text
 * event and takes all adjacent text, trimmed; the reader is left on the first event that is not
 * text.
 */
public class SimpleValueTextHandler extends AbstractXmlHandler {

    private Converter converter;

    public SimpleValueTextHandler(String namespace, OverridableName name, Converter converter) {
        super(namespace, name);
        this.converter = converter;
    }

    public Object unmarshal(XMLStreamReader inputStream) throws MarshallingException {
        StringBuilder text = new StringBuilder();
        try {
            // A parser may split one run of text into several events, for example around an entity
            // or a CDATA section, and the loop joins them; a comment in the middle ends the run
            // early because isText rejects it.
            while (isText(inputStream.getEventType())) {
                text.append(inputStream.getText());
                inputStream.next();
            }
        } catch (XMLStreamException e) {
            throw new MarshallingException(String.format("Error reading text of {%s}%s", getNamespace(), getName()), e);
        }
        // Trimming drops surrounding whitespace, so "  42\n" converts as "42", and spaces at the
        // ends of a written value are lost on the way back.
        return converter.convertFromString(text.toString().trim());
    }

    @SuppressWarnings("unchecked")
    public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        if (value == null) {
            return;
        }
        String text = converter.convertToString(value);
        if (text == null) {
            return;
        }
        try {
            outputStream.writeCharacters(text);
        } catch (XMLStreamException e) {
            throw new MarshallingException(String.format("Error writing text of {%s}%s", getNamespace(), getName()), e);
        }
    }

    /**
     * Empty text writes nothing.
     */
    @Override
    public void marshalEmpty(XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
    }

    private boolean isText(int eventType) {
        return eventType == XMLStreamReader.CHARACTERS ||
                eventType == XMLStreamReader.CDATA ||
                eventType == XMLStreamReader.SPACE ||
                eventType == XMLStreamReader.ENTITY_REFERENCE;
    }
}
