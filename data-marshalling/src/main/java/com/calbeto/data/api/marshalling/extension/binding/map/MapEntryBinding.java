/*
 * Reads and writes map entries as XML elements named by mapNamespace and mapName, each holding a
 * key element followed by the value that a MapValueBinding writes or reads. Writing emits one map
 * element per entry, and adds a type-marking attribute only in a dynamic context whose marshalling
 * context marshals types. Reading consumes a single map element: it checks the start tag first,
 * then pairs each value element with the most recent key.
 */
package com.calbeto.data.api.marshalling.extension.binding.map;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This binding handles a single tuple (key/value pair) on a map. Each entry is written as a map element holding a
 * key element followed by the value, which is handled by a {@link MapValueBinding}.
 */
public class MapEntryBinding {
    /**
     * Attribute name in the PL_OBJECT_URI namespace that marks an element as a map; isMap tests
     * only that the attribute is present, not its value.
     */
    private static final String MAP_ATTRIBUTE_NAME = "map";
    private static final String MAP_ATTRIBUTE_VALUE = "";
    private static final String KEY_ELEMENT_NAME = "key";
    private String mapNamespace;
    private String mapName;
    /**
     * Name of the element whose end event stops the unmarshal loop.
     */
    private QName mapEnd;
    private QName keyElement;
    private MapValueBinding mapValueBinding;

    public MapEntryBinding(String mapNamespace, String mapName, MapValueBinding mapValueBinding) {
        this(mapNamespace, mapName, KEY_ELEMENT_NAME, mapValueBinding);
    }

    public MapEntryBinding(String mapNamespace, String mapName, String keyName, MapValueBinding mapValueBinding) {
        this.mapNamespace = mapNamespace;
        this.mapName = mapName;
        this.mapValueBinding = mapValueBinding;
        mapEnd = new QName(mapNamespace, mapName);
        // A null keyName falls back to the default key element name, which shares the map
        // namespace.
        keyElement = new QName(mapNamespace, keyName != null ? keyName : KEY_ELEMENT_NAME);
    }

    public static boolean isMap(XMLStreamReader reader) {
        return reader.getAttributeValue(NamespaceConstants.PL_OBJECT_URI, MAP_ATTRIBUTE_NAME) != null;
    }

    public String getFieldName() {
        // Always null, because an entry binding names no field of its own.
        return null;
    }

    public FieldHandler<Object, XMLStreamReader, XMLStreamWriter> getValueHandler() {
        return mapValueBinding.getValueHandler();
    }

    @SuppressWarnings("unchecked")
    public void unmarshalTo(Object parentObject, XMLStreamReader inputStream) throws MarshallingException {
        Map<String, Object> parentMap = (Map) parentObject;
        // Throws before reading anything if the reader is not on the expected map start tag.
        verifyStartTag(inputStream);
        unmarshalKeyAndValue(parentMap, inputStream);
    }

    /**
     * Non-dynamic form, so no map attribute is written.
     */
    public void marshalFrom(Object parentObject, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        marshalFrom(parentObject, outputStream, marshalContext, false);
    }

    /**
     * Marshals a map to the stream output
     *
     * @param parentObject    The parent object
     * @param outputStream    The output stream
     * @param marshalContext  The context
     * @param dynamicContext  Whether or not it is dynamic
     * @throws MarshallingException If there is a problem marshalling
     */
    @SuppressWarnings("unchecked")
    public void marshalFrom(Object parentObject, XMLStreamWriter outputStream, MarshallingContext marshalContext, boolean dynamicContext) throws MarshallingException {
        if (parentObject == null) {
            return;
        }
        Map<String, Object> parentMap = (Map) parentObject;
        Map<QName, String> mapAttribute = getMapAttribute(dynamicContext, marshalContext);

        // Special handling for dealing with map which contain a single null value.  This will occur with a self closing tag.
        if(containsSingleNull(parentMap)) {
             // A one-entry map whose value is null, e.g. {"a": null}, becomes a single map element
             // with no key child, so the key itself is not written.
             writeEmptyElement(mapAttribute, outputStream);
        } else {
            // Each entry gets its own map element, so {"a": 1, "b": 2} is written as two sibling
            // map elements, each with a key child followed by the value.
            for (Map.Entry<String, Object> entry : parentMap.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    // Keys are trimmed, and a null or blank key yields an empty key element; for
                    // example, "  " is written as an empty key.
                    key = key.trim();
                }
                try {
                    // Open the map element, with or without attributes
                    outputStream.writeStartElement(mapNamespace, mapName);
                    MarshallingUtils.writeAttributes(mapAttribute, outputStream);
                    outputStream.writeStartElement(mapNamespace, keyElement.getLocalPart());
                    if (key != null && key.length() > 0) {
                        outputStream.writeCharacters(key);
                    }
                    outputStream.writeEndElement();
                    // The value goes after the closing key tag and inside the map element; the
                    // value binding may write nothing, as CollectionMapValueBinding does for an
                    // empty collection.
                    mapValueBinding.marshalValue(entry.getValue(), outputStream, marshalContext);
                    outputStream.writeEndElement();
                } catch (XMLStreamException e) {
                    throw new MarshallingException("Error marshalling map", e);
                }
            }
        }
    }

    private Map<QName, String> getMapAttribute(boolean dynamicContext, MarshallingContext marshalContext) {
        Map<QName, String> mapAttribute = null;
        // The marker attribute is built only when marshalling in a dynamic context with type
        // marshalling on; otherwise null is returned and passed to writeAttributes as it is.
        if (dynamicContext && marshalContext.isMarshalTypes()) {
            mapAttribute = new HashMap<QName, String>();
            mapAttribute.put(new QName(NamespaceConstants.PL_OBJECT_URI, MAP_ATTRIBUTE_NAME), MAP_ATTRIBUTE_VALUE);
        }
        return mapAttribute;
    }

    private void writeEmptyElement(Map<QName, String> mapAttribute, XMLStreamWriter outputStream) throws MarshallingException {
        try {
            outputStream.writeStartElement(mapNamespace, mapName);
            MarshallingUtils.writeAttributes(mapAttribute, outputStream);
            outputStream.writeEndElement();
        } catch (XMLStreamException e) {
            throw new MarshallingException("Error writing empty map element", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void unmarshalKeyAndValue(Map<String, Object> parentMap, XMLStreamReader inputStream) throws MarshallingException {
        String key = null;
        try {
            // Moves off the map start tag that verifyStartTag checked.
            int parseEvent = inputStream.next();

            // Loops until the end tag of the map element itself, so end tags of key and value
            // children do not stop it.
            while ((parseEvent != XMLStreamConstants.END_ELEMENT) || (!inputStream.getName().equals(mapEnd))) {
                if (parseEvent == XMLStreamConstants.START_ELEMENT) {
                    if (inputStream.getName().equals(keyElement)) {
                        // getElementText leaves the reader on the key's end tag, so next() moves
                        // past it; an empty key element gives the key "" rather than null.
                        key = inputStream.getElementText();
                        inputStream.next();
                    } else if (key == null) {
                        // Child elements that come before any key element are skipped, because
                        // there is no key to store them under.
                        MarshallingUtils.skipElement(inputStream);
                    } else {
                        // Later value elements reuse the current key until another key element
                        // appears.
                        mapValueBinding.unmarshalValue(parentMap, key, inputStream);
                    }
                    // Skipping or value unmarshalling has already advanced the reader, so the
                    // current event is read again; calling next() here would drop an event.
                    parseEvent = inputStream.getEventType();
                } else {
                    parseEvent = inputStream.next();
                }
            }
            // Moves past the map end tag so the caller resumes on the following event.
            inputStream.next();
        } catch (XMLStreamException e) {
            throw new MarshallingException("Error unmarshalling map", e);
        }
    }

    private boolean containsSingleNull(Map map) {
        // True only for exactly one entry whose value is null; a non-null value or more than one
        // entry takes the normal path.
        return map.size() == 1 && map.values().iterator().next() == null;
    }

    private void verifyStartTag(XMLStreamReader inputStream) throws MarshallingException {
        if (inputStream.isStartElement()) {
            QName elementName = inputStream.getName();
            // Both the namespace URI and the local name must match exactly.
            if (elementName.getNamespaceURI().equals(mapNamespace) && elementName.getLocalPart().equals(mapName)) {
                return;
            }
        }
        throw new MarshallingException(String.format("Must be at start element with name {%s}%s", mapNamespace, mapName));
    }
}
