/*
 * Builds the binding for a structure value. A binding that the StructureValue supplies for this
 * payload form is used first; failing that, a form-specific handler is wrapped in a
 * StructureBinding for the value's field.
 */
package com.calbeto.data.api.marshalling.extension.binding.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.StructureValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.StructureBinding;
import com.calbeto.data.api.marshalling.extension.handler.ProvidedStructureHandler;
import com.calbeto.data.api.marshalling.extension.handler.factory.FieldHandlerFactory;

public class StructureBindingBuilder extends AbstractBindingBuilder {

    protected StructureBindingBuilder(PayloadForm payloadForm) {
        super(payloadForm);
    }

    @Override
    public FieldBinding buildBinding(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        // If the value is not a StructureValue, the cast throws ClassCastException; each form's
        // factory sends only values of exactly that class here.
        StructureValue structureValue = (StructureValue) value;
        FieldBinding binding = structureValue.getFieldBinding(getPayloadForm());
        if (binding == null) {
            // For a structure value the handler factory has to return a ProvidedStructureHandler;
            // anything else fails here with ClassCastException.
            ProvidedStructureHandler handler = (ProvidedStructureHandler)
                    FieldHandlerFactory.getInstance(getPayloadForm()).createHandler(structureValue, schemaVersion);
            binding = new StructureBinding<Object, Object>(value.getField(), handler);
        }
        return binding;
    }

}
