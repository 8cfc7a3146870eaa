/*
 * Builds the JSON handler for a structure value. Its child definitions are copied, ordered by
 * their JSON style and narrowed to those that apply to the requested schema version. Each
 * remaining child is turned into a field binding keyed by its JSON name, and the ordered bindings
 * go into a JsonStructureHandler.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.StructureValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.ValueSchemaRegistry;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.factory.FieldBindingFactory;
import com.calbeto.data.api.marshalling.extension.binding.factory.ValueByStyleComparator;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonStructureHandler;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonStructureHandlerBuilder implements FieldHandlerBuilder {

    @Override
    public FieldHandler buildHandler(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        StructureValue structureValue = (StructureValue) value;

        // Sorting a copy leaves the structure's own child collection in its original order.
        List<Value> children = new ArrayList<Value>(structureValue.getChildValues());
        Collections.sort(children, new ValueByStyleComparator(PayloadForm.JSON));
        ValueSchemaRegistry valueRegistry = new ValueSchemaRegistry(children);

        final List<Value> versionedChildValues = valueRegistry.getValues(schemaVersion);
        // LinkedHashMap keeps bindings in iteration order; a later child with the same JSON name
        // replaces the earlier binding but keeps the earlier one's position.
        final Map<String, FieldBinding> fieldBindingsByName = new LinkedHashMap<String, FieldBinding>();
        for (Value childValue : versionedChildValues) {
            // Each child binding comes from the JSON binding factory and receives the same schema
            // version as the structure.
            FieldBinding<JsonStreamReader, JsonStreamWriter> fieldBinding =
                    FieldBindingFactory.getInstance(PayloadForm.JSON).createBinding(childValue, schemaVersion);
            fieldBindingsByName.put(childValue.getName(PayloadForm.JSON), fieldBinding);
        }

        return new JsonStructureHandler(value.getNamespaceUri(PayloadForm.JSON),
                value.getOverridableName(PayloadForm.JSON),
                value.getFieldType(),
                fieldBindingsByName);
    }
}
