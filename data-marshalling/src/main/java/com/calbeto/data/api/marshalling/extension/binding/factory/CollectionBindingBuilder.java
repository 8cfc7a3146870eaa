/*
 * Builds the binding for a collection value. It asks this builder's payload form's
 * FieldHandlerFactory for a handler for the collection's element value, and that handler must be
 * an AttributedFieldHandler. The handler is wrapped in a CollectionElementBinding, together with
 * an empty-value check chosen from the element's field type. That element binding goes inside an
 * UnwrappedCollectionBinding for the collection's own field type and field.
 */
package com.calbeto.data.api.marshalling.extension.binding.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.CollectionValue;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.NamedValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.binding.EmptyValueCheckFactory;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionElementBinding;
import com.calbeto.data.api.marshalling.extension.binding.collection.UnwrappedCollectionBinding;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.factory.FieldHandlerFactory;

public class CollectionBindingBuilder extends AbstractBindingBuilder {

    protected CollectionBindingBuilder(PayloadForm payloadForm) {
        super(payloadForm);
    }

    @Override
    public FieldBinding buildBinding(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        // If the value is not a CollectionValue, this cast throws ClassCastException. The Atom and
        // RSS factories send a value here only when its runtime class is exactly CollectionValue.
        CollectionValue colValue = (CollectionValue) value;
        NamedValue elementValue = colValue.getElementValue();
        // This check runs before any binding object is built, so a wrong handler type fails the
        // whole build with ExtensionDefinitionException.
        FieldHandler elementHandler = getHandlerForCollectionValue(elementValue, schemaVersion);
        // The empty-value check is keyed on the element's field type, not on the collection's.
        return new UnwrappedCollectionBinding(colValue.getFieldType(),
                colValue.getField(),
                new CollectionElementBinding((AttributedFieldHandler) elementHandler,
                        EmptyValueCheckFactory.getInstance(elementValue.getFieldType())));
    }

    private FieldHandler getHandlerForCollectionValue(Value elementValue, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        FieldHandler handler = FieldHandlerFactory.getInstance(getPayloadForm()).createHandler(elementValue, schemaVersion);
        // Rejecting any other handler type here is what makes the AttributedFieldHandler cast in
        // buildBinding unable to fail.
        if (!(handler instanceof AttributedFieldHandler)) {
            throw new ExtensionDefinitionException("Handler for collection elements must be an instance of"
                    + "AttributedFieldHandler, found: " + handler.getClass());
        }
        return handler;
    }

}
