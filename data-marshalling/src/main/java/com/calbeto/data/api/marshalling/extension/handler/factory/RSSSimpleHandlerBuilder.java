/*
 * Builds the RSS field handler for a simple value. A handler already set on the value for the RSS
 * form is returned as is. Otherwise one is made from the value's field type: Object, Link and
 * Image get their own RSS handlers, and any other type gets a handler from the value's RSS style,
 * with a converter taken from the value or else from the RSS converter registry. The SchemaVersion
 * argument is not consulted.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.convert.ConverterRegistry;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.SimpleValue;
import com.calbeto.data.api.marshalling.extension.Style;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.rss.RSSDynamicSimpleValueHandler;
import com.calbeto.data.api.marshalling.extension.handler.rss.RSSImageHandler;
import com.calbeto.data.api.marshalling.extension.handler.rss.RSSLinkHandler;
import com.calbeto.data.api.objects.type.Image;
import com.calbeto.data.api.objects.type.Link;

public class RSSSimpleHandlerBuilder implements FieldHandlerBuilder {
    /**
     * Looked up once per builder for the RSS form; used only when the value itself declares no RSS
     * converter.
     */
    private ConverterRegistry converterRegistry = ConverterRegistry.getInstance(PayloadForm.RSS);

    @Override
    public FieldHandler buildHandler (Value value, SchemaVersion version) throws ExtensionDefinitionException{
        // The cast assumes callers pass only SimpleValue; any other Value subtype throws
        // ClassCastException here.
        SimpleValue simpleValue = (SimpleValue)value;
        FieldHandler handler = simpleValue.getFieldHandler(PayloadForm.RSS);
        if(handler == null) {
            handler = createSimpleHandler(simpleValue);
        }
        return handler;
    }

    private FieldHandler createSimpleHandler(SimpleValue simpleValue) throws ExtensionDefinitionException {
        Class fieldType = simpleValue.getFieldType();
        // Field types are compared by identity, so a subclass of Link or Image falls through to
        // the style and converter path below.
        if (fieldType == Object.class) {
            return new RSSDynamicSimpleValueHandler(simpleValue.getNamespaceUri(PayloadForm.RSS), simpleValue.getOverridableName(PayloadForm.RSS));
        } else if (fieldType == Link.class) {
            return new RSSLinkHandler(simpleValue.getNamespaceUri(PayloadForm.RSS), simpleValue.getOverridableName(PayloadForm.RSS));
        } else if (fieldType == Image.class) {
            return new RSSImageHandler(simpleValue.getNamespaceUri(PayloadForm.RSS), simpleValue.getOverridableName(PayloadForm.RSS));
        }
        // A converter set on the value for RSS takes precedence over the registry's converter for
        // the field type.
        Converter converter = simpleValue.getConverter(PayloadForm.RSS);
        if(converter == null) {
            converter = converterRegistry.getConverter(fieldType);
        }
        Style style = simpleValue.getStyle(PayloadForm.RSS);
        // The style decides which concrete handler is built; a null style would throw
        // NullPointerException here.
        return style.createHandler(simpleValue.getNamespaceUri(PayloadForm.RSS), simpleValue.getOverridableName(PayloadForm.RSS), converter);
    }

}
