/*
 * Binds a map entry whose value is a collection, passing element reading and writing to a
 * CollectionElementBinding. On write, the value is wrapped and handed to the element binding
 * unless it is null or empty. On read, the collection stored under the entry key is fetched or
 * created, wrapped with an assigner tied to that key and map, and filled by the element binding.
 */
package com.calbeto.data.api.marshalling.extension.binding.map;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionElementBinding;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionWrapper;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionWrapperFactory;
import com.calbeto.data.api.marshalling.extension.binding.collection.MapValueAssigner;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * MapValueBinding that handles a collection of values.  This value wraps a CollectionElementBinding and delegates to it
 * to do the heavy lifting.
 */
public class CollectionMapValueBinding implements MapValueBinding {
    /**
     * Does the per-element marshalling and unmarshalling, and also supplies the value handler that
     * getValueHandler reports.
     */
    private CollectionElementBinding elementBinding;
    /**
     * Type that getOrCreateCollection instantiates when the parent map holds no value for the key
     * yet.
     */
    private Class collectionType;

    public CollectionMapValueBinding(CollectionElementBinding elementBinding, Class collectionType) {
        this.elementBinding = elementBinding;
        this.collectionType = collectionType;
    }

    public void marshalValue(Object value, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException {
        CollectionWrapper collection = null;
        if (value != null) {
            collection = CollectionWrapperFactory.wrapCollection(value);
        }
        // A null or empty collection writes nothing, so the enclosing entry carries only its key.
        if (collection == null || collection.isEmpty()) {
            return;
        }
        elementBinding.marshalFrom(collection, writer, context);
    }

    public void unmarshalValue(Map valueParent, String valueKey, XMLStreamReader reader) throws MarshallingException {
        CollectionWrapper collection = getOrCreateCollection(valueParent, valueKey);
        elementBinding.unmarshalTo(collection, reader);
    }

    public FieldHandler<Object, XMLStreamReader, XMLStreamWriter> getValueHandler() {
        return elementBinding.getValueHandler();
    }

    /**
     * Reuses any value already stored under the key, so repeated value elements for one key build
     * up one collection. Any failure to instantiate collectionType is rethrown as a
     * MarshallingException.
     */
    private CollectionWrapper getOrCreateCollection(Map parentMap, String valueKey) throws MarshallingException {
        Object collection = parentMap.get(valueKey);
        if (collection == null) {
            try {
                collection = BeanPropertyUtils.createValueOfType(collectionType);
                parentMap.put(valueKey, collection);
            } catch (Exception e) {
                throw new MarshallingException("Error creating collection of type:" + collectionType, e);
            }
        }
        return collection != null ? CollectionWrapperFactory.wrapCollection(collection, new MapValueAssigner(valueKey, parentMap)) : null;
    }
}
