package com.calbeto.data.api.marshalling.extension.binding.map;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.binding.EmptyValueCheckFactory;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionElementBinding;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionWrapper;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionWrapperFactory;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * MapValueBinding that handles items that can potentially be a collection.  Unlike the CollectionMapValueBinding, this
 * binding is able to handle non collection values, and if a collection value is encountered, it will be treated as a
 * collection if a collection is expected.  Also, if it read in a collection, one item at a time, the collection will
 * be converted to a list of items.
 */
public class DynamicMapValueBinding implements MapValueBinding {
    private AttributedFieldHandler valueHandler;
    private CollectionElementBinding collectionBinding;
    public DynamicMapValueBinding(AttributedFieldHandler valueHandler) {
        collectionBinding = new CollectionElementBinding(valueHandler, EmptyValueCheckFactory.getInstance(Object.class));
        this.valueHandler = valueHandler;
    }

    /**
     * Collections are written element by element with the dynamic flag set. Any other value,
     * including null, goes straight to the value handler.
     */
    public void marshalValue(Object value, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException {
        if (CollectionWrapperFactory.isCollection(value)) {
            CollectionWrapper collection = CollectionWrapperFactory.wrapCollection(value);
            collectionBinding.marshalFrom(collection, writer, context, true);
        } else {
            valueHandler.marshal(value, writer, context);
        }
    }

    /**
     * The first element under a key is stored as a plain value unless the reader marks it as a
     * list. A second element under the same key turns the entry into a list.
     */
    public void unmarshalValue(Map valueParent, String valueKey, XMLStreamReader reader) throws MarshallingException {
        Collection collectionValue = getExistingValue(valueParent, valueKey, CollectionElementBinding.isList(reader));
        if (collectionValue != null) {
            collectionBinding.unmarshalTo(CollectionWrapperFactory.wrapCollection(collectionValue), reader);
        } else {
            // This is reached only when no value exists yet and the element is not a list, so it
            // replaces nothing.
            Object value = valueHandler.unmarshal(reader);
            valueParent.put(valueKey, value);
        }
    }

    public FieldHandler<Object, XMLStreamReader, XMLStreamWriter> getValueHandler() {
        return valueHandler;
    }

     /**
      * An existing Collection is reused as is. Example: key "a" holds "x"; reading another "a"
      * gives ["x", new value]. A null value with isCollection false returns null and stores
      * nothing.
      */
     private Collection getExistingValue(Map parent, String key, boolean isCollection) {
        Collection existingCollection = null;

        Object existingValue = parent.get(key);
        if (existingValue instanceof Collection) {
            existingCollection = (Collection) existingValue;
        } else if (existingValue != null || isCollection) {
            existingCollection = new ArrayList();
            if (existingValue != null) {
                existingCollection.add(existingValue);
            }
            // The new list is stored before returning so the next element under this key finds it.
            parent.put(key, existingCollection);
        }
        return existingCollection;
    }
}
