/*
 * Reads and writes the individual elements of an XML collection through an AttributedFieldHandler;
 * the parent object here is a CollectionWrapper, not a bean. Unmarshal reads one element per call
 * and adds it unless the EmptyValueCheck rejects it. Marshal writes every element in turn. In a
 * dynamic context with type marshalling on, each element gets a "list" attribute in the
 * NamespaceConstants.PL_OBJECT_URI namespace, which isList detects when reading.
 */
package com.calbeto.data.api.marshalling.extension.binding.collection;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.binding.EmptyValueCheck;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Binding that represents elements in a collection.
 */
public class CollectionElementBinding {

    private static final String LIST_ATTRIBUTE_NAME = "list";
    /**
     * Only the presence of the attribute carries meaning; this empty value is never compared on
     * reading.
     */
    private static final String LIST_ATTRIBUTE_VALUE = "";

    private AttributedFieldHandler elementHandler;
    private EmptyValueCheck emptyChecker;

    public CollectionElementBinding(AttributedFieldHandler elementHandler, EmptyValueCheck emptyChecker) {
        this.elementHandler = elementHandler;
        this.emptyChecker = emptyChecker;
    }

    /**
     * True whenever the attribute exists, whatever its value.
     */
    public static boolean isList(XMLStreamReader reader) {
        return (reader.getAttributeValue(NamespaceConstants.PL_OBJECT_URI, LIST_ATTRIBUTE_NAME) != null);
    }

     /**
      * Elements have no field name of their own.
      */
     public String getFieldName() {
        return null;
    }

    public FieldHandler<Object,XMLStreamReader,XMLStreamWriter> getValueHandler() {
        return elementHandler;
    }

    /**
     * Unmarshall an element of the given collection.
     */
    public void unmarshalTo(Object parentObject, XMLStreamReader inputStream)
            throws MarshallingException {
        // Callers must pass a CollectionWrapper; anything else fails here with ClassCastException.
        CollectionWrapper collection = (CollectionWrapper)parentObject;
        Object value = elementHandler.unmarshal(inputStream);
        // Rejected values are dropped. With the string check, for example, an element that reads
        // as "" adds nothing and the collection does not grow.
        if (!emptyChecker.isEmpty(value)) {
            collection.add(value);
        }
    }

    public void marshalFrom(Object parentObject, XMLStreamWriter outputStream,
                            MarshallingContext marshalContext)
            throws MarshallingException {
        marshalFrom(parentObject, outputStream, marshalContext, false);
    }

    /**
     * Marshall each element of the collection; in a dynamic context the elements may be marked as list items.
     */
    public void marshalFrom(Object parentObject, XMLStreamWriter outputStream,
                            MarshallingContext marshalContext, boolean dynamicContext)
            throws MarshallingException {
        CollectionWrapper collection = (CollectionWrapper)parentObject;
        // A null collection writes nothing; the cast above does not fail on null.
        if (collection == null) {
            return;
        }

        Map<QName, String> listAttribute = getListAttribute(dynamicContext, marshalContext);

        // A collection holding just one null is written as a single empty element instead of
        // passing null to marshal.
        if(collection.containsSingleNull()) {
            elementHandler.marshalEmpty(listAttribute, outputStream, marshalContext);
        } else {
            for (Object element : collection) {
                elementHandler.marshal(element, listAttribute, outputStream, marshalContext);
            }
        }
    }

    private Map<QName, String> getListAttribute(boolean dynamicContext, MarshallingContext marshalContext) {
        Map<QName, String> listAttribute = null;
        // The result stays null, meaning no extra attribute, unless both conditions hold. The
        // three-argument marshalFrom always passes false, so it never adds the attribute.
        if (dynamicContext && marshalContext.isMarshalTypes()) {
            listAttribute = new HashMap<QName, String>();
            listAttribute.put(new QName(NamespaceConstants.PL_OBJECT_URI, LIST_ATTRIBUTE_NAME), LIST_ATTRIBUTE_VALUE);
        }
        return listAttribute;
    }
}
