/*
 * Builds the binding for a map value. A copy of the map's value definition is renamed to "value"
 * for this payload form and turned into a value binding by MapValueBindingFactory. That value
 * binding goes into a MapEntryBinding with the map's namespace, actual name and key name, and the
 * whole thing is wrapped in an UnwrappedMapBinding for the map field.
 */
package com.calbeto.data.api.marshalling.extension.binding.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.AbstractValue;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.MapValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.map.MapEntryBinding;
import com.calbeto.data.api.marshalling.extension.binding.map.UnwrappedMapBinding;

public class MapBindingBuilder extends AbstractBindingBuilder {

    private static final String VALUE_ELEMENT = "value";

    protected MapBindingBuilder(PayloadForm payloadForm) {
        super(payloadForm);
    }

    @Override
    public FieldBinding buildBinding(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        // If the value is not a MapValue, the cast throws ClassCastException; for Atom and RSS
        // only values whose class is exactly MapValue are sent here.
        MapValue mapValue = (MapValue) value;
        AbstractValue elementValue;
        try {
            // setOverrideName below is applied to the object clone() returns, not to the
            // definition getMapValue() gave. A CloneNotSupportedException is rethrown as
            // ExtensionDefinitionException.
            elementValue = (AbstractValue) mapValue.getMapValue().clone();
            // The override name is set only for this builder's payload form, and it is the renamed
            // copy that is handed to MapValueBindingFactory.
            elementValue.setOverrideName(VALUE_ELEMENT, getPayloadForm());
        } catch (CloneNotSupportedException e) {
            throw new ExtensionDefinitionException(e);
        }

        return new UnwrappedMapBinding(mapValue.getFieldType(),
                mapValue.getField(),
                new MapEntryBinding(mapValue.getNamespaceUri(getPayloadForm()),
                        mapValue.getActualName(getPayloadForm()),
                        mapValue.getKeyName(),
                        MapValueBindingFactory.getMapValueBinding(getPayloadForm(), elementValue, schemaVersion)));
    }

}
