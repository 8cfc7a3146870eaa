/*
 * Turns a simple value definition into the handler that reads and writes it in Atom form. A
 * handler already attached to the value wins. Otherwise the field's type picks a dedicated handler
 * for Object, Link, Image and element-style URI fields. Every other type gets a handler made by
 * its Style, from the value's own converter or, failing that, the Atom converter registry's
 * default for the type.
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
import com.calbeto.data.api.marshalling.extension.handler.atom.AtomDynamicSimpleValueHandler;
import com.calbeto.data.api.marshalling.extension.handler.atom.AtomImageHandler;
import com.calbeto.data.api.marshalling.extension.handler.atom.AtomLinkHandler;
import com.calbeto.data.api.marshalling.extension.handler.atom.AtomURIHandler;
import com.calbeto.data.api.objects.type.Image;
import com.calbeto.data.api.objects.type.Link;

import java.net.URI;

public class AtomSimpleHandlerBuilder implements FieldHandlerBuilder {
    /**
     * One registry per builder instance, fixed to Atom, supplying default converters when a value
     * declares none.
     */
    private ConverterRegistry converterRegistry = ConverterRegistry.getInstance(PayloadForm.ATOM);

    public FieldHandler buildHandler(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        // Callers must pass a SimpleValue; any other Value fails this cast with
        // ClassCastException.
        SimpleValue simpleValue = (SimpleValue) value;
        // An explicitly configured Atom handler overrides all of the type-based selection below.
        FieldHandler handler = simpleValue.getFieldHandler(PayloadForm.ATOM);
        if (handler == null) {
            handler = createSimpleHandler(simpleValue);
        }
        return handler;
    }

    private FieldHandler createSimpleHandler(final SimpleValue simpleValue) throws ExtensionDefinitionException {
        Class fieldType = simpleValue.getFieldType();

        // Types are matched by identity, not assignability, so a subclass of Link or Image falls
        // through to the converter path at the end.
        if (fieldType == Object.class) {
            return new AtomDynamicSimpleValueHandler(simpleValue.getNamespaceUri(PayloadForm.ATOM), simpleValue.getOverridableName(PayloadForm.ATOM));
        }

        if (fieldType == Link.class) {
            return new AtomLinkHandler(simpleValue.getNamespaceUri(PayloadForm.ATOM), simpleValue.getOverridableName(PayloadForm.ATOM));
        }

        if (fieldType == Image.class) {
            return new AtomImageHandler(simpleValue.getNamespaceUri(PayloadForm.ATOM), simpleValue.getOverridableName(PayloadForm.ATOM));
        }

        // URI fields split on style: as an attribute the value goes through a converter like any
        // scalar, otherwise AtomURIHandler takes it.
        if (fieldType == URI.class) {
            Style style = simpleValue.getStyle(PayloadForm.ATOM);
            if(style == Style.Attribute) {
                Converter converter = simpleValue.getConverter(PayloadForm.ATOM);
                if (converter == null) {
                    converter = converterRegistry.getConverter(fieldType);
                }
                return style.createHandler(simpleValue.getNamespaceUri(PayloadForm.ATOM), simpleValue.getOverridableName(PayloadForm.ATOM), converter);
            } else {
                return new AtomURIHandler(simpleValue.getNamespaceUri(PayloadForm.ATOM), simpleValue.getOverridableName(PayloadForm.ATOM));
            }
        }

        // Example: an Integer field with no converter of its own gets the registry's Integer
        // converter, then its Style builds the handler around it with the value's namespace and
        // name.
        Converter converter = simpleValue.getConverter(PayloadForm.ATOM);
        if (converter == null) {
            converter = converterRegistry.getConverter(fieldType);
        }
        Style style = simpleValue.getStyle(PayloadForm.ATOM);

        return style.createHandler(simpleValue.getNamespaceUri(PayloadForm.ATOM), simpleValue.getOverridableName(PayloadForm.ATOM), converter);
    }

}
