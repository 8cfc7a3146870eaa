/*
 * Reads and writes a simple value whose Java type is known only at runtime. Each call picks a
 * converter and delegates to a new JsonSimpleValueHandler. When writing, the converter comes from
 * the value's runtime class. When reading, it comes from the type the reader recorded for this
 * name, mapped through JsonDataType, with JsonAmbiguousTypeConverter used when that mapping gives
 * no class.
 */
package com.calbeto.data.api.marshalling.extension.handler.json;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.convert.ConverterRegistry;
import com.calbeto.data.api.marshalling.convert.JsonAmbiguousTypeConverter;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.json.JsonDataType;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;

public class JsonDynamicSimpleValueHandler extends AbstractJsonHandler<Object> {

    /**
     * Static, so the registry and the ambiguous-type converter are created once and shared by all
     * instances.
     */
    private static ConverterRegistry converterRegistry = ConverterRegistry.getInstance(PayloadForm.JSON);
    private static JsonAmbiguousTypeConverter ambiguousTypeConverter = new JsonAmbiguousTypeConverter();

    public JsonDynamicSimpleValueHandler(String namespace, OverridableName overridableName) {
        super(namespace, overridableName);
    }

    @Override
    public Object unmarshal(String namespaceUri, String name, JsonStreamReader reader) throws MarshallingException {
        Class type = JsonDataType.getClassType(reader.getType(namespaceUri, name));
        // When JsonDataType maps the recorded type to no class, the ambiguous-type converter is
        // used instead of a registry lookup.
        Converter converter = null == type ? ambiguousTypeConverter : converterRegistry.getConverter(type);
        // A new handler is built per call from the passed name, not from this handler's own
        // overridable name.
        return new JsonSimpleValueHandler(namespaceUri, new OverridableName(name), converter).unmarshal(namespaceUri, name, reader);
    }

    @Override
    public void marshal(String namespace, String name, Object fieldValue, JsonStreamWriter writer, MarshallingContext context) throws MarshallingException {
        // A null value writes nothing, so the property is omitted rather than written as JSON
        // null.
        if (fieldValue==null) {
            return;
        }
        Converter converter = converterRegistry.getConverter(fieldValue.getClass());
        new JsonSimpleValueHandler(namespace, new OverridableName(name), converter).marshal(namespace, name, fieldValue, writer, context);
    }
}
