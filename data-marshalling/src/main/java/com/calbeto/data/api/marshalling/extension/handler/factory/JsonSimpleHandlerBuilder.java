/*
 * Turns a simple value definition into its JSON handler. A handler already attached to the value
 * for JSON is used as is. Otherwise Object, Link and Image fields get dedicated handlers, and
 * every other type gets a JsonSimpleValueHandler around a converter. Unlike the Atom builder,
 * style plays no part and URI has no special case.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.convert.ConverterRegistry;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.SimpleValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonDynamicValueHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonImageHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonLinkHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonSimpleValueHandler;
import com.calbeto.data.api.objects.type.Image;
import com.calbeto.data.api.objects.type.Link;

public class JsonSimpleHandlerBuilder implements FieldHandlerBuilder {

    /**
     * Default converters for JSON, consulted only when a value declares none.
     */
    private ConverterRegistry converterRegistry = ConverterRegistry.getInstance(PayloadForm.JSON);

    @Override
    public FieldHandler buildHandler(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        // Callers must pass a SimpleValue, or this cast throws ClassCastException.
        SimpleValue simpleValue = (SimpleValue) value;
        // A preconfigured JSON handler takes priority over everything the field type would select.
        FieldHandler handler = simpleValue.getFieldHandler(PayloadForm.JSON);
        if (handler == null) {
            handler = createSimpleHandler(simpleValue);
        }
        return handler;
    }

    private FieldHandler createSimpleHandler(SimpleValue simpleValue) throws ExtensionDefinitionException {
        Class fieldType = simpleValue.getFieldType();

        // Matched by class identity, so subclasses of these types reach the converter path
        // instead.
        if (fieldType == Object.class) {
            return new JsonDynamicValueHandler(simpleValue.getNamespaceUri(PayloadForm.JSON),
                    simpleValue.getOverridableName(PayloadForm.JSON));
        }

        if (fieldType == Link.class) {
            return new JsonLinkHandler(simpleValue.getNamespaceUri(PayloadForm.JSON),
                    simpleValue.getOverridableName(PayloadForm.JSON));
        }

        if (fieldType == Image.class) {
            return new JsonImageHandler(simpleValue.getNamespaceUri(PayloadForm.JSON),
                    simpleValue.getOverridableName(PayloadForm.JSON));
        }

        // Example: a Long field without its own converter gets the JSON registry's Long converter,
        // wrapped in a JsonSimpleValueHandler with the value's namespace and name.
        Converter converter = simpleValue.getConverter(PayloadForm.JSON);
        if (converter == null) {
            converter = converterRegistry.getConverter(fieldType);
        }
        return new JsonSimpleValueHandler(simpleValue.getNamespaceUri(PayloadForm.JSON),
                simpleValue.getOverridableName(PayloadForm.JSON),
                converter);
    }

}
