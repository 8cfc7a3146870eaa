/*
 * Handles a dynamic value that may be either a single value or a list of such values. When
 * writing, a value that CollectionWrapperFactory recognises as a collection goes through an
 * internal JsonCollectionHandler built over the same value handler; anything else goes to the
 * value handler directly. When reading, the reader's current element decides: ArrayStart reads a
 * list, otherwise a single value.
 */
package com.calbeto.data.api.marshalling.extension.handler.json;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionWrapperFactory;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;

import java.io.IOException;
import java.util.ArrayList;

public class JsonDynamicMapValueHandler extends AbstractJsonHandler<Object> {
    private AbstractJsonHandler valueHandler;
    private JsonCollectionHandler collectionHandler;

    public JsonDynamicMapValueHandler(String namespace, OverridableName name, AbstractJsonHandler valueHandler) {
        super(namespace, name);
        this.valueHandler = valueHandler;
        // ArrayList.class makes lists read back as ArrayList; both paths share this handler's
        // namespace, name and value handler.
        collectionHandler = new JsonCollectionHandler(namespace, name, ArrayList.class, valueHandler);
    }

    @Override
    public boolean shouldWriteType() {
        // True regardless of the value handler, so types are written for every value this handler
        // sees.
        return true;
    }

    @Override
    public void writeTypes(Object value, String namespaceUri, String name, JsonStreamWriter writer) throws MarshallingException, IOException {
        if (CollectionWrapperFactory.isCollection(value)) {
            collectionHandler.writeTypes(value, namespaceUri, name, writer);
        } else {
            valueHandler.writeTypes(value, namespaceUri, name, writer);
        }
    }

    @Override
    public void marshal(String namespace, String name, Object fieldValue, JsonStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException {
        if (CollectionWrapperFactory.isCollection(fieldValue)) {
            collectionHandler.marshal(namespace, name, fieldValue, writer, marshalContext);
        } else {
            valueHandler.marshal(namespace, name, fieldValue, writer, marshalContext);
        }
    }

    @Override
    public Object unmarshal(String namespacePropertyName, String typePropertyName, JsonStreamReader reader) throws MarshallingException {
        // The reader must already sit on the value's first token; a null current element would
        // throw NullPointerException here.
        if (reader.getElement().type == JsonElement.Type.ArrayStart) {
           return collectionHandler.unmarshal(namespacePropertyName, typePropertyName, reader);
        } else {
            return valueHandler.unmarshal(namespacePropertyName, typePropertyName, reader);
        }
    }
}
