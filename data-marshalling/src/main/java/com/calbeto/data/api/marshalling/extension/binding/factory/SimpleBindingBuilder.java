/*
 * Builds bindings for simple and enum values, and, for JSON, for collection and map values too. A
 * SimpleValue may carry its own binding for the payload form, and that binding is returned as it
 * is. Otherwise the form's handler factory creates a handler, which is wrapped in a
 * SimpleValueBinding for the value's field.
 */
package com.calbeto.data.api.marshalling.extension.binding.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.SimpleValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.SimpleValueBinding;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.factory.FieldHandlerFactory;

public class SimpleBindingBuilder extends AbstractBindingBuilder {

    protected SimpleBindingBuilder(PayloadForm payloadForm) {
        super(payloadForm);
    }

    @Override
    public FieldBinding buildBinding(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        // A non-null custom binding skips handler creation entirely.
        FieldBinding binding = getCustomBinding(value);
        if (binding == null) {
            FieldHandler handler = FieldHandlerFactory.getInstance(getPayloadForm()).createHandler(value, schemaVersion);
            binding = new SimpleValueBinding<Object, Object>(value.getField(), handler);
        }

        return binding;
    }

    private FieldBinding getCustomBinding(Value value) throws ExtensionDefinitionException {
        // Values that are not SimpleValue get null here, so they always go through the handler
        // path.
        if (value instanceof SimpleValue) {
            return ((SimpleValue) value).getFieldBinding(getPayloadForm());
        }
        return null;
    }

}
