package com.calbeto.data.api.marshalling.extension.handler.json;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;

import java.io.IOException;
import java.util.Map;

/**
 * This class handles the marshalling and unmarshalling of forms into an implementation of a map into JSON if
 * all values go to the same type of handler.
 */
public class JsonMapHandler extends AbstractJsonHandler<Map<String, ?>> {

    private final AbstractJsonHandler elementHandler;
    private final Class<? extends Map> clazz;
    /**
     * Defaults to true. $types is written only when this flag, the element handler and the
     * marshalling context all allow it.
     */
    private boolean marshalTypes = true;

    /**
     * Constructor for map handler.
     * @param namespace namespace for the map.
     * @param name name for map.
     * @param clazz class of the map implementation to be used.
     * @param elementHandler the handler to do the marshalling and unmarshalling of the map elements.
     */
    public JsonMapHandler(String namespace, OverridableName name, Class<? extends Map> clazz, AbstractJsonHandler elementHandler) {
        super(namespace, name);
        this.elementHandler = elementHandler;
        this.clazz = clazz;
    }

    /**
     * Allow turning off marshalling of types for map elements.
     * @param shouldWrite true to write out types for map elements.
     */
    public void setMarshalTypes(boolean shouldWrite) {
        this.marshalTypes = shouldWrite;
    }

    @Override
    public Map unmarshal(String namespace, String name, JsonStreamReader reader) throws MarshallingException {
        try {
            // clazz must be a map type that BeanPropertyUtils can instantiate.
            Map map = (Map) BeanPropertyUtils.createValueOfType(clazz);
            boolean oldValidatePrefixes = reader.validatePrefixes();
            // Prefix validation is off while the map's keys are read, so a key is taken whole. The
            // values are read with the previous setting, which is also put back after the loop.
            reader.setValidatePrefixes(false);
            try {
                JsonElement element = reader.nextElement();
                while (element != null && element.type != JsonElement.Type.ObjectEnd) {
                    if (element.name != null) {
                        // The key is the JSON member name, and the element handler reads the value at
                        // the current position. A repeated key keeps the last value, as Map.put
                        // replaces.
                        reader.setValidatePrefixes(oldValidatePrefixes);
                        map.put(element.name, elementHandler.unmarshal(null, element.name, reader));
                        reader.setValidatePrefixes(false);
                    }
                    element = reader.nextElement();
                }
            } finally {
                reader.setValidatePrefixes(oldValidatePrefixes);
            }
            return map;
        } catch (Exception e) {
            throw new MarshallingException(e.getMessage(), e);
        }
    }

    @Override
    public void marshal(String namespace, String name, Map<String, ?> map, JsonStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException {
        // A null map writes nothing. An empty map writes an empty object, plus an empty $types
        // object when types are enabled.
        if(map == null) {
            return;
        }
        try {
            writer.startObject(namespace, name);
            if (marshalTypes && elementHandler.shouldWriteType() && marshalContext.isMarshalTypes()) {
                // $types goes first inside the map object and holds one entry per key, ahead of
                // the values.
                writer.startObject("$types");
                for (String key : map.keySet()) {
                    elementHandler.writeTypes(map.get(key), null, key, writer);
                }
                writer.endObject();
            }
            // This is a second pass over the same key set, so the map must not change between the
            // two loops.
            for (String key : map.keySet()) {
                elementHandler.marshal(null, key, map.get(key), writer, marshalContext);
            }
            writer.endObject();
        } catch (IOException e) {
            throwMarshallingException(e);
        }
    }

}
