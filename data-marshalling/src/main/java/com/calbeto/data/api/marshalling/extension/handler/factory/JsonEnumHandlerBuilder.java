/*
 * Gives enum values in JSON a plain scalar handler whose EnumConverter translates the constants;
 * unlike the Atom and RSS enum builder, no Style is consulted.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.convert.EnumConverter;
import com.calbeto.data.api.marshalling.extension.EnumValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonSimpleValueHandler;

public class JsonEnumHandlerBuilder implements FieldHandlerBuilder {

    @Override
    public FieldHandler buildHandler(Value value, SchemaVersion schemaVersion) {
        // Callers must pass an EnumValue; anything else fails this cast.
        EnumValue enumValue = (EnumValue) value;
        // A new converter is built for every handler, from the enum type, its declared values and
        // its unknown value.
        return new JsonSimpleValueHandler(enumValue.getNamespaceUri(PayloadForm.JSON),
                enumValue.getOverridableName(PayloadForm.JSON),
                new EnumConverter(enumValue.getFieldType(), enumValue.getEnumValues(),
                        enumValue.getUnknownValue()));
    }

}
