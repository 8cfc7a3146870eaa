package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;
import com.calbeto.data.api.marshalling.type.XsiTypes;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.type.Image;
import com.calbeto.data.api.objects.type.Link;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Handles an XML value whose type is only known at run time. On write the type is the value's
 * class, and it is recorded as xsi:type when the context marshals types. On read the type comes
 * from xsi:type; without one, an element with link attributes is a Link (an Image when it has an
 * anchorHref) and anything else is a String. The work for the chosen type is done by the
 * subclass's DynamicHandler.
 */
public abstract class AbstractXmlDynamicSimpleValueHandler extends AbstractXmlHandler implements AttributedFieldHandler {

    private static final QName TYPE_ATTRIBUTE = new QName(NamespaceConstants.XML_SCHEMA_INSTANCE_URI, "type");
    private static final QName TITLE_ATTRIBUTE = new QName(null, "title");
    private static final QName LINK_TYPE_ATTRIBUTE = new QName(null, "type");
    private static final QName TARGET_ATTRIBUTE = new QName(NamespaceConstants.PL_OBJECT_URI, "target");
    private static final QName ANCHOR_HREF_ATTRIBUTE = new QName(NamespaceConstants.PL_OBJECT_URI, "anchorHref");

    /**
     * Reads and writes a value once its type is known.
     */
    protected interface DynamicHandler {
        void marshal(Object value, Class valueType, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException;

        Object unmarshal(Class valueType, AttributedFieldHandler.UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream) throws MarshallingException;
    }

    protected AbstractXmlDynamicSimpleValueHandler(String namespace, OverridableName name) {
        super(namespace, name);
    }

    protected abstract DynamicHandler getDynamicHandler();

    /**
     * Whether an element with these attributes, and no recorded type, holds a link.
     */
    protected boolean isLink(Map<QName, String> attributes) {
        return attributes.containsKey(TITLE_ATTRIBUTE) ||
                attributes.containsKey(LINK_TYPE_ATTRIBUTE) ||
                attributes.containsKey(TARGET_ATTRIBUTE) ||
                attributes.containsKey(ANCHOR_HREF_ATTRIBUTE);
    }

    public Object unmarshal(XMLStreamReader inputStream) throws MarshallingException {
        return unmarshal(null, inputStream);
    }

    public Object unmarshal(UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream) throws MarshallingException {
        if (!inputStream.isStartElement()) {
            throw new MarshallingException(String.format("Must be at start element for {%s}%s", getNamespace(), getName()));
        }

        Map<QName, String> attributes = new HashMap<QName, String>();
        for (int i = 0; i < inputStream.getAttributeCount(); i++) {
            attributes.put(inputStream.getAttributeName(i), inputStream.getAttributeValue(i));
        }

        return getDynamicHandler().unmarshal(getValueType(attributes), attributeCallback, inputStream);
    }

    public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        marshal(value, null, outputStream, marshalContext);
    }

    /**
     * Null and DataObject.UndefinedValue are written as an empty element.
     */
    public void marshal(Object value, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        if (value == null || value == DataObject.UndefinedValue) {
            marshalEmpty(additionalAttributes, outputStream, marshalContext);
            return;
        }

        Class valueType = value.getClass();
        Map<QName, String> attributes = additionalAttributes;
        if (marshalContext != null && marshalContext.isMarshalTypes()) {
            String xsiType = XsiTypes.getTypeForClass(valueType);
            if (xsiType != null) {
                // The given map may be shared between elements, so the type goes into a copy.
                attributes = new HashMap<QName, String>();
                if (additionalAttributes != null) {
                    attributes.putAll(additionalAttributes);
                }
                attributes.put(TYPE_ATTRIBUTE, xsiType);
            }
        }

        getDynamicHandler().marshal(value, valueType, attributes, outputStream, marshalContext);
    }

    @Override
    public void marshalEmpty(XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        marshalEmpty(null, outputStream, marshalContext);
    }

    public void marshalEmpty(Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        writeEmptyElement(additionalAttributes, outputStream);
    }

    private Class getValueType(Map<QName, String> attributes) {
        String xsiType = attributes.get(TYPE_ATTRIBUTE);
        Class valueType = (xsiType != null) ? XsiTypes.getClassForType(xsiType) : null;
        if (valueType == null) {
            if (isLink(attributes)) {
                valueType = attributes.containsKey(ANCHOR_HREF_ATTRIBUTE) ? Image.class : Link.class;
            } else {
                valueType = String.class;
            }
        }
        return valueType;
    }
}
