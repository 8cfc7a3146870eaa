/*
 * Builds handlers for enum values in whichever form it was constructed for; the Atom and RSS
 * factories each hold their own instance.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.convert.EnumConverter;
import com.calbeto.data.api.marshalling.extension.EnumValue;
import com.calbeto.data.api.marshalling.extension.Style;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

public class EnumHandlerBuilder extends AbstractHandlerBuilder {

    protected EnumHandlerBuilder(PayloadForm payloadForm) {
        super(payloadForm);
    }

    @Override
    public FieldHandler buildHandler(Value value, SchemaVersion schemaVersion) {
        // Callers must pass an EnumValue, or this cast throws ClassCastException.
        EnumValue enumValue = (EnumValue) value;
        // A new converter is built on each call from the enum type, its declared values and the
        // unknown value.
        Converter enumConverter = new EnumConverter(enumValue.getFieldType(), enumValue.getEnumValues(), enumValue.getUnknownValue());
        // The style configured for this builder's form decides how the converted value is placed,
        // and creates the handler.
        Style style = enumValue.getStyle(getPayloadForm());
        return style.createHandler(enumValue.getNamespaceUri(getPayloadForm()), enumValue.getOverridableName(getPayloadForm()), enumConverter);
    }
}
