/*
 * Reads and writes a JSON array as a Java Collection or array, passing each element to one element
 * handler. marshal wraps the value with CollectionWrapperFactory and writes one array whose
 * entries the element handler writes unnamed; writeTypes mirrors that shape to write each
 * element's type. unmarshal reads elements until ArrayEnd into a new instance of the declared
 * collection class. For an array class it reads into a temporary LinkedList and then copies that
 * into a new array of the component type.
 */
package com.calbeto.data.api.marshalling.extension.handler.json;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionWrapper;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionWrapperFactory;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedList;

public class JsonCollectionHandler extends AbstractJsonHandler<Object> {

    /**
     * Shared by every element; its shouldWriteType answer is reported for the whole collection.
     */
    private final AbstractJsonHandler elementHandler;
    private final Class clazz;
    /**
     * Set at construction: true for array classes. The constructor rejects anything that is
     * neither an array nor a Collection, so false means a Collection type.
     */
    private boolean isArray;

    public JsonCollectionHandler(String namespace, OverridableName overridableName, Class clazz, AbstractJsonHandler elementHandler) {
        super(namespace, overridableName);
        this.elementHandler = elementHandler;
        this.clazz = clazz;
        if (clazz.isArray()) {
            isArray = true;
        }
        else if (!Collection.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("Argument 'clazz' must either be a Collection or array.");
        }
    }

    @Override
    public boolean shouldWriteType() {
        return elementHandler.shouldWriteType();
    }

    @Override
    public void writeTypes(Object fieldValue, String namespaceUri, String name, JsonStreamWriter writer) throws MarshallingException, IOException {
        writer.startArray(namespaceUri, name);
        CollectionWrapper collection = CollectionWrapperFactory.wrapCollection(fieldValue);
        for (Object collectionValue : collection) {
            marshalElementType(collectionValue, writer);
        }
        writer.endArray();
    }

    @Override
    public Object unmarshal(String namespacePropertyName, String typePropertyName, JsonStreamReader reader) throws MarshallingException {
        try {
            int i = 0;
            // An array's length must be known before it is created, so elements are buffered in a
            // LinkedList first; collection classes are instantiated reflectively.
            Collection collection = (isArray) ? new LinkedList() : (Collection) BeanPropertyUtils.createValueOfType(clazz);

            // Each pass advances the reader and then lets the element handler consume that
            // element's value; a null element (end of input) also ends the loop.
            JsonElement element = reader.nextElement();
            while (  element != null &&  element.type != JsonElement.Type.ArrayEnd) {
                // Post-increment gives each element an indexed type name, e.g. typePropertyName
                // "tags" yields "tags[0]", then "tags[1]".
                Object o = elementHandler.unmarshal(namespacePropertyName, typePropertyName + "[" + i++ + "]", reader);
                collection.add(o);
                element = reader.nextElement();
            }

            if (!isArray) {
                return collection;
            }

            // Array.set unboxes into primitive component types, e.g. Integer elements into an
            // int[]; a null element in a primitive array throws IllegalArgumentException, which is
            // wrapped below.
            Object array = createArray(clazz.getComponentType(), collection.size());
            int arrayIndex = 0;
            for (Object o : collection) {
                Array.set(array, arrayIndex++, o);
            }
            return array;
        }
        catch (Exception e) {
            throw new MarshallingException(e.getMessage(), e);
        }
    }

    @Override
    public void marshal(String namespace, String name, Object fieldValue, JsonStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException {
        // A null field writes nothing, not even an empty array.
        if (fieldValue == null) return;
        try {
            if (!CollectionWrapperFactory.isCollection(fieldValue)) {
                throw new MarshallingException("Value must be a Collection or array.");
            }
            CollectionWrapper collection = CollectionWrapperFactory.wrapCollection(fieldValue);
            marshalCollection(namespace, name, collection, writer, marshalContext);

        } catch (Exception e) {
            throwMarshallingException(e);
        }
    }

    public AbstractJsonHandler getElementHandler() {
        return elementHandler;
    }


    private void marshalCollection(String namespace, String name, CollectionWrapper collection, JsonStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException, IOException {
        writer.startArray(namespace, name);
        // When the wrapper reports containsSingleNull, the array is written with no entries.
        if (!collection.containsSingleNull()) {
            for (Object collectionValue : collection) {
                // Null namespace and name make each element a bare array entry rather than a named
                // property.
                elementHandler.marshal(null, null, collectionValue, writer, marshalContext);
            }
        }
        writer.endArray();
    }

    private void marshalElementType(Object collectionValue, JsonStreamWriter writer) throws MarshallingException, IOException {
        elementHandler.writeTypes(collectionValue, null, null, writer);
    }

    private Object createArray(Class componentClass, int length) {
        return Array.newInstance(componentClass, length);
    }
}
