/*
 * Binds an object to an element through one map of child bindings, used in both directions.
 * Reading checks the start tag, takes the given object or makes one of fieldType, and applies the
 * attribute bindings. It then walks the content: child elements go to their binding, to the custom
 * values binding or are skipped, non-blank text goes to the text binding, and the loop stops at
 * the structure's own end tag. Writing opens the element, adds the extra attributes, lets every
 * child binding and then the custom values binding write its part, and closes the element.
 */
package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.factory.QNameConstant;
import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a structure as the element {namespace}name whose attributes, child elements and text are
 * the structure's fields. Child bindings are keyed by the qualified name of their attribute or
 * element, and the text binding by QNameConstant.XML_TEXT_CONTENT. They are written in map order,
 * which puts attributes first. Child elements with no binding go to the custom values binding
 * when there is one (DataObject structures) and are skipped otherwise.
 */
public class StructureHandler extends AbstractXmlHandler implements ProvidedStructureHandler<Object, XMLStreamReader, XMLStreamWriter>, AttributedFieldHandler {

    private Class fieldType;
    /**
     * Reading looks bindings up here by qualified name and writing follows the map's iteration
     * order. An XMLStreamWriter accepts attributes only straight after a start tag, so an
     * attribute binding placed after an element binding would fail.
     */
    private Map<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>> childBindings;
    /**
     * May be null; then child elements without a binding are skipped on reading and nothing extra
     * is written.
     */
    private FieldBinding<XMLStreamReader, XMLStreamWriter> customValuesBinding;

    public StructureHandler(String namespace, OverridableName name, Class fieldType,
                            Map<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>> childBindings,
                            FieldBinding<XMLStreamReader, XMLStreamWriter> customValuesBinding) {
        super(namespace, name);
        this.fieldType = fieldType;
        this.childBindings = childBindings;
        this.customValuesBinding = customValuesBinding;
    }

    public Object unmarshal(XMLStreamReader inputStream) throws MarshallingException {
        return unmarshal(null, null, inputStream);
    }

    /**
     * Fills the given object, keeping any of its values that the input does not set; a null object
     * gets a new one.
     */
    public Object unmarshal(Object structure, XMLStreamReader inputStream) throws MarshallingException {
        return unmarshal(structure, null, inputStream);
    }

    public Object unmarshal(UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream) throws MarshallingException {
        return unmarshal(null, attributeCallback, inputStream);
    }

    public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        marshal(value, null, outputStream, marshalContext);
    }

    /**
     * A null structure writes nothing.
     */
    public void marshal(Object value, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        if (value == null) {
            return;
        }

        try {
            writeStartElement(outputStream);
            // Extra attributes go right after the start tag, before any child binding can write an
            // element.
            MarshallingUtils.writeAttributes(additionalAttributes, outputStream);
            for (FieldBinding<XMLStreamReader, XMLStreamWriter> childBinding : childBindings.values()) {
                childBinding.marshalFrom(value, outputStream, marshalContext);
            }
            // Custom values come after every bound field, so they are the last children of the
            // element.
            if (customValuesBinding != null) {
                customValuesBinding.marshalFrom(value, outputStream, marshalContext);
            }
            outputStream.writeEndElement();
        } catch (XMLStreamException e) {
            throw new MarshallingException(String.format("Error writing structure {%s}%s", getNamespace(), getName()), e);
        }
    }

    public void marshalEmpty(Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        writeEmptyElement(additionalAttributes, outputStream);
    }

    /**
     * The key a child element is bound under. Subclasses may map elements to other names.
     */
    protected QName getChildName(XMLStreamReader inputStream) {
        // Reading uses this name to choose the binding, so overriding it changes which binding a
        // child element gets; writing does not call it.
        return inputStream.getName();
    }

    /**
     * Starts on the structure's start tag and ends on the event after its end tag.
     */
    private Object unmarshal(Object structure, UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream) throws MarshallingException {
        verifyStartTag(inputStream);

        if (structure == null) {
            structure = createStructure();
        }

        try {
            // Attributes are read while the reader is still on the start tag, so an attribute
            // binding must not move the reader, or the indexes used here would refer to another
            // event.
            for (int i = 0; i < inputStream.getAttributeCount(); i++) {
                QName attributeName = inputStream.getAttributeName(i);
                // Lookup is by full qualified name: a namespaced attribute does not match a key in
                // no namespace with the same local name.
                FieldBinding<XMLStreamReader, XMLStreamWriter> attributeBinding = childBindings.get(attributeName);
                if (attributeBinding != null) {
                    attributeBinding.unmarshalTo(structure, inputStream);
                } else if (attributeCallback != null) {
                    reportAttribute(attributeCallback, attributeName, inputStream.getAttributeValue(i));
                }
            }

            // Fetched once; when there is no text binding, text inside the structure is stepped
            // over.
            FieldBinding<XMLStreamReader, XMLStreamWriter> textBinding = childBindings.get(QNameConstant.XML_TEXT_CONTENT);
            inputStream.next();
            // Every child handler consumes its whole element, so an end tag met here is the
            // structure's own.
            while (!inputStream.isEndElement()) {
                int eventType = inputStream.getEventType();
                if (eventType == XMLStreamReader.START_ELEMENT) {
                    FieldBinding<XMLStreamReader, XMLStreamWriter> childBinding = childBindings.get(getChildName(inputStream));
                    if (childBinding != null) {
                        childBinding.unmarshalTo(structure, inputStream);
                    } else if (customValuesBinding != null) {
                        customValuesBinding.unmarshalTo(structure, inputStream);
                    } else {
                        MarshallingUtils.skipElement(inputStream);
                    }
                } else if (textBinding != null &&
                        (eventType == XMLStreamReader.CHARACTERS || eventType == XMLStreamReader.CDATA) &&
                        !inputStream.isWhiteSpace()) {
                    // The text binding consumes the text itself and leaves the reader on the next
                    // event, so the loop must not call next() here.
                    textBinding.unmarshalTo(structure, inputStream);
                } else if (eventType == XMLStreamReader.END_DOCUMENT) {
                    // Stopping here instead of calling next() gives a clear error for input cut
                    // off before the structure's end tag.
                    throw new MarshallingException(String.format("Document ended inside structure {%s}%s", getNamespace(), getName()));
                } else {
                    // Comments, processing instructions, blank text and unbound text are passed
                    // over one event at a time.
                    inputStream.next();
                }
            }
            // Steps past the end tag so the caller starts on the event after it, as the child
            // handlers do.
            inputStream.next();
        } catch (XMLStreamException e) {
            throw new MarshallingException(String.format("Error reading structure {%s}%s", getNamespace(), getName()), e);
        }

        return structure;
    }

    private Object createStructure() throws MarshallingException {
        try {
            return BeanPropertyUtils.createValueOfType(fieldType);
        } catch (Exception e) {
            throw new MarshallingException("Error creating structure of type: " + fieldType, e);
        }
    }

    /**
     * Splits on the namespace the same way the element handler does, treating null and "" as no
     * namespace.
     */
    private void reportAttribute(UnhandledAttributeCallback attributeCallback, QName attributeName, String value) {
        String attributeNamespace = attributeName.getNamespaceURI();
        if (attributeNamespace == null || attributeNamespace.equals("")) {
            attributeCallback.unhandledAttributeInNoNamespace(attributeName.getLocalPart(), value);
        } else {
            attributeCallback.unhandledAttributeInOtherNamespace(attributeNamespace, attributeName.getLocalPart(), value);
        }
    }
}
