/*
 * Supplies the Atom-specific handler for structure values. It fixes the form to Atom and, through
 * the superclass hook, wraps the namespace, name, field type, element bindings keyed by QName and
 * the separate text-content binding into an AtomStructureHandler.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.AtomStructureHandler;
import com.calbeto.data.api.marshalling.extension.handler.StructureHandler;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class AtomStructureHandlerBuilder extends StructureHandlerBuilder {

    /**
     * Protected, so only this package or subclasses can create it.
     */
    protected AtomStructureHandlerBuilder() {
        super(PayloadForm.ATOM);
    }

    @Override
    protected StructureHandler createStructureHandler(String valueNamespace, OverridableName valueName, Class fieldType, Map<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>> bindings, FieldBinding<XMLStreamReader, XMLStreamWriter> textBinding) {
        return new AtomStructureHandler(valueNamespace, valueName, fieldType, bindings, textBinding);
    }
}
