/*
 * Builds the handler for a structured value in one payload form, binding each child value under
 * the XML name it reads and writes. A handler already attached to the value for this form is
 * reused. Otherwise the children are copied and sorted by style, then filtered to those that apply
 * to the requested schema version. Each one is bound through FieldBindingFactory and collected in
 * an insertion-ordered map. A separate binding for custom values is added, and
 * createStructureHandler is the hook that assembles the result.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.SimpleValue;
import com.calbeto.data.api.marshalling.extension.StructureValue;
import com.calbeto.data.api.marshalling.extension.Style;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.ValueSchemaRegistry;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.factory.CustomValuesBindingFactory;
import com.calbeto.data.api.marshalling.extension.binding.factory.FieldBindingFactory;
import com.calbeto.data.api.marshalling.extension.binding.factory.ValueByStyleComparator;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.StructureHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StructureHandlerBuilder extends AbstractHandlerBuilder {
    /**
     * Protected, so instances come from subclasses or this package; the payload form is held by
     * the base builder and drives every per-form lookup below.
     */
    protected StructureHandlerBuilder(PayloadForm payloadForm) {
        super(payloadForm);
    }

    @Override
    public FieldHandler buildHandler(Value value, SchemaVersion version) throws ExtensionDefinitionException {
        StructureValue structureValue = (StructureValue)value;
        FieldHandler fieldHandler = structureValue.getFieldHandler(getPayloadForm());
        if(fieldHandler != null) {
            return fieldHandler;
        }
        // The child list is copied before sorting so the value's own list is not reordered.
        List<Value> values = new ArrayList<Value>(structureValue.getChildValues());
        // Sorting first fixes the iteration order, and the LinkedHashMap below keeps that order
        // for the handler.
        Collections.sort(values, new ValueByStyleComparator(getPayloadForm()));
        ValueSchemaRegistry valueSchemaRegistry = new ValueSchemaRegistry(values);
        // Only children that apply to this schema version get bindings; others are left out of the
        // handler entirely.
        List<Value> valuesForVersion = valueSchemaRegistry.getValues(version);
        Map<QName,FieldBinding<XMLStreamReader,XMLStreamWriter>> childBindings = new LinkedHashMap<QName,FieldBinding<XMLStreamReader,XMLStreamWriter>>();
        for(Value childValue : valuesForVersion) {
            FieldBinding<XMLStreamReader,XMLStreamWriter> childBinding = FieldBindingFactory.getInstance(getPayloadForm()).createBinding(childValue, version);
            QName childKey;
            // Every Text-style simple child shares one fixed key, so if two children have Text
            // style the later put replaces the earlier binding.
            if(getValueStyle(childValue) == Style.Text) {
                childKey = QNameConstant.XML_TEXT_CONTENT;
            } else {
                // Other children are keyed by their form namespace and form-specific name; a
                // duplicate QName likewise keeps only the last child's binding.
                childKey = new QName(getFormNamespace(childValue),childValue.getName(getPayloadForm()));
            }
            childBindings.put(childKey, childBinding);
        }

        // Built from the structure value itself, not from its children, and passed to the handler
        // separately from the child map.
        FieldBinding<XMLStreamReader, XMLStreamWriter> customValuesBinding = CustomValuesBindingFactory.createBinding(getPayloadForm(), value);

        return createStructureHandler(value.getNamespaceUri(getPayloadForm()), value.getOverridableName(getPayloadForm()), value.getFieldType(), childBindings, customValuesBinding);
    }

    private Style getValueStyle(Value value) {
        // Non-simple children yield null, so a nested structure never matches Style.Text above.
        Style style = null;
        if(value instanceof SimpleValue) {
            SimpleValue simpleValue = (SimpleValue)value;
            style = simpleValue.getStyle(getPayloadForm());
        }
        return style;
    }

    /**
     * Overridable so a subclass can return a specialised StructureHandler from the same inputs.
     */
    protected StructureHandler createStructureHandler(String namespaceUri, OverridableName name, Class fieldType, Map<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>> childBindings, FieldBinding<XMLStreamReader, XMLStreamWriter> customValuesBinding) {
        return new StructureHandler(namespaceUri, name, fieldType, childBindings, customValuesBinding);
    }

    private String getFormNamespace(Value childValue) {
        // Defaults to the value's form-independent namespace; simple values replace it with their
        // namespace for this form.
        String namespace = childValue.getNamespaceUri();
        if(childValue instanceof SimpleValue) {
            SimpleValue simpleValue = (SimpleValue)childValue;
            namespace = simpleValue.getNamespaceUri(getPayloadForm());
            Style style = simpleValue.getStyle(getPayloadForm());
            // Attribute-style children get a null namespace, which the QName constructor turns
            // into the empty namespace URI, so attributes are keyed as unqualified names.
            if(style == Style.Attribute) {
                namespace = null;
            }
        }
        return namespace;
    }
}
