package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.extension.OverridableName;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base for XML handlers of the element {namespace}name, where name is the override name of the
 * field. A null and an empty namespace both mean no namespace.
 */
public abstract class AbstractXmlHandler implements FieldHandler<Object, XMLStreamReader, XMLStreamWriter> {

    protected String namespace;
    protected OverridableName name;

    protected AbstractXmlHandler(String namespace, OverridableName name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * The element name, which is the override name.
     */
    public String getName() {
        return (name != null) ? name.getOverrideName() : null;
    }

    public String getActualName() {
        return (name != null) ? name.getActualName() : null;
    }

    public OverridableName getOverridableName() {
        return name;
    }

    /**
     * Writes the element with no attributes and no content.
     */
    public void marshalEmpty(XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        writeEmptyElement(null, outputStream);
    }

    /**
     * Checks that the reader is on this handler's start tag, without moving it.
     */
    protected void verifyStartTag(XMLStreamReader inputStream) throws MarshallingException {
        verifyStartTag(inputStream, namespace, getName());
    }

    /**
     * Checks that the reader is on the start tag {namespaceUri}localName, without moving it.
     */
    protected void verifyStartTag(XMLStreamReader inputStream, String namespaceUri, String localName) throws MarshallingException {
        if (inputStream.isStartElement()) {
            QName elementName = inputStream.getName();
            if (normalize(elementName.getNamespaceURI()).equals(normalize(namespaceUri)) &&
                    elementName.getLocalPart().equals(localName)) {
                return;
            }
        }
        throw new MarshallingException(String.format("Must be at start element with name {%s}%s", namespaceUri, localName));
    }

    /**
     * Opens this handler's element, unqualified when there is no namespace. A writer that does not
     * repair namespaces has no prefix for the empty namespace, so that case is written unqualified
     * too.
     */
    protected void writeStartElement(XMLStreamWriter outputStream) throws XMLStreamException {
        if (namespace == null || namespace.length() == 0) {
            outputStream.writeStartElement(getName());
        } else {
            outputStream.writeStartElement(namespace, getName());
        }
    }

    /**
     * Writes the element holding only the given attributes.
     */
    protected void writeEmptyElement(Map<QName, String> additionalAttributes, XMLStreamWriter outputStream) throws MarshallingException {
        try {
            writeStartElement(outputStream);
            MarshallingUtils.writeAttributes(additionalAttributes, outputStream);
            outputStream.writeEndElement();
        } catch (XMLStreamException e) {
            throw new MarshallingException(String.format("Error writing empty element {%s}%s", namespace, getName()), e);
        }
    }

    private static String normalize(String namespaceUri) {
        return (namespaceUri != null) ? namespaceUri : "";
    }
}
