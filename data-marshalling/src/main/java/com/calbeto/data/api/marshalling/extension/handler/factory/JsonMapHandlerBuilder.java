/*
 * Builds the JSON handler for a map value. It resolves the map's entry definition into an element
 * handler through the JSON factory, then wraps that in a map handler carrying the map's namespace,
 * name and field type.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.AbstractValue;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.MapValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonDynamicMapValueHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonMapHandler;

public class JsonMapHandlerBuilder implements FieldHandlerBuilder {

    @Override
    public FieldHandler buildHandler(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        MapValue mapValue = (MapValue) value;
        AbstractValue mapChildValue = mapValue.getMapValue();

        FieldHandlerFactory fieldHandlerFactory = FieldHandlerFactory.getInstance(PayloadForm.JSON);
        // The child is resolved first even when it will be wrapped below, since the dynamic
        // wrapper is built around it.
        AbstractJsonHandler elementHandler = (AbstractJsonHandler) fieldHandlerFactory.createHandler(mapChildValue, schemaVersion);
        // Untyped entries (field type Object) get an extra JsonDynamicMapValueHandler that uses
        // the map's own namespace and name, not the child's.
        if (mapChildValue.getFieldType() == Object.class) {
            elementHandler = new JsonDynamicMapValueHandler(value.getNamespaceUri(PayloadForm.JSON), value.getOverridableName(PayloadForm.JSON), elementHandler);
        }
        return new JsonMapHandler(value.getNamespaceUri(PayloadForm.JSON), value.getOverridableName(PayloadForm.JSON), value.getFieldType(), elementHandler);
    }
}
