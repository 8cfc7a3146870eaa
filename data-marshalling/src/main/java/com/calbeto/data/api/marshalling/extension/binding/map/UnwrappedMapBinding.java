package com.calbeto.data.api.marshalling.extension.binding.map;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.binding.AbstractFieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * MapBinding implementation that is not wrapped in a container object.  This has a much different structure in the
 * bindings than the MapEntryBinding, as the field is an actual map object, instead of representing a single map entry.
 *
 */
public class UnwrappedMapBinding extends AbstractFieldBinding<XMLStreamReader, XMLStreamWriter> {
    /**
     * Type used to create the map when the field has none yet.
     */
    private Class<? extends Map> mapType;
    private String fieldName;
    private MapEntryBinding entryBinding;

    public UnwrappedMapBinding(Class<? extends Map> mapType, String fieldName, MapEntryBinding entryBinding) {
        this.mapType = mapType;
        this.fieldName = fieldName;
        this.entryBinding = entryBinding;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FieldHandler<?, XMLStreamReader, XMLStreamWriter> getValueHandler() {
        return entryBinding.getValueHandler();
    }

    /**
     * Each call handles one map element. The same map is reused across calls and gains one entry
     * per element, so entries build up over repeated sibling elements.
     */
    @SuppressWarnings("unchecked")
    public void unmarshalTo(Object parentObject, XMLStreamReader inputStream) throws MarshallingException {
        Map map = (Map) getOrCreateField(parentObject, fieldName, mapType);
        entryBinding.unmarshalTo(map, inputStream);
    }

    @SuppressWarnings("unchecked")
    public void marshalFrom(Object parentObject, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        // A null or empty map writes no elements at all, so on reading the field is left
        // untouched. The non-dynamic overload is used, so no map attribute is written.
        Map map = (Map) getField(parentObject, fieldName);
        if (map == null || map.isEmpty()) {
            return;
        }
        entryBinding.marshalFrom(map, outputStream, marshalContext);
    }
}
