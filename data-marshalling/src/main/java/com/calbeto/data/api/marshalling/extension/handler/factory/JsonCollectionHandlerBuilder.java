/*
 * Builds the JSON handler for a collection value. The element definition is resolved into its own
 * handler through the JSON factory, which recurses for nested collections. The result is wrapped
 * with the collection's namespace, name and field type.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.CollectionValue;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonCollectionHandler;

public class JsonCollectionHandlerBuilder implements FieldHandlerBuilder {

    @Override
    public FieldHandler buildHandler(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        CollectionValue collectionValue = (CollectionValue) value;
        FieldHandlerFactory fieldHandlerFactory = FieldHandlerFactory.getInstance(PayloadForm.JSON);
        // The element handler must be an AbstractJsonHandler; any other handler returned by the
        // factory fails this cast.
        AbstractJsonHandler elementHandler = (AbstractJsonHandler) fieldHandlerFactory.createHandler(collectionValue.getElementValue(), schemaVersion);
        return new JsonCollectionHandler(value.getNamespaceUri(PayloadForm.JSON), value.getOverridableName(PayloadForm.JSON), value.getFieldType(), elementHandler);
    }
}
