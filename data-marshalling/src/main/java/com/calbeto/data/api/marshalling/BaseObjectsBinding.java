package com.calbeto.data.api.marshalling;

import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.SimpleValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.factory.FieldBindingFactory;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class BaseObjectsBinding<T> {

    /**
     * Runs during the superclass constructor, before subclass fields are set, so getPayloadForm()
     * must not depend on subclass instance state.
     */
    private final FieldBindingFactory bindingFactory = FieldBindingFactory.getInstance(getPayloadForm());

    protected BaseObjectsBinding() {
        super();
    }

    protected abstract PayloadForm getPayloadForm();

    protected abstract SchemaVersion getSchemaVersion();

    protected abstract String getDefaultNamespaceUri();

    public abstract void marshalFrom(T object, XMLStreamWriter xmlWriter, MarshallingContext context)
            throws MarshallingException, XMLStreamException;

    public abstract boolean unmarshalTo(QName elementName, T object, XMLStreamReader reader)
            throws MarshallingException;

    /**
     * Registers the binding under the default namespace, using localName as the element name.
     */
    protected void createAndRegisterBinding(
            Map<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>> bindings,
            Value value,
            String localName) throws MarshallingException, ExtensionDefinitionException {
        createAndRegisterBinding(bindings, value, getDefaultNamespaceUri(), localName);
    }

    protected void createAndRegisterBinding(
            Map<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>> bindings,
            Value value,
            String namespaceUri,
            String localName) throws MarshallingException, ExtensionDefinitionException {

        FieldBinding<XMLStreamReader, XMLStreamWriter> binding =
                bindingFactory.createBinding(value, getSchemaVersion());
        // A second binding for the same namespace and local name replaces the earlier one.
        bindings.put(new QName(namespaceUri, localName), binding);
    }

    /**
     * The element name is the same as the field name, in the default namespace.
     */
    protected SimpleValue createSimpleValue(String field, Class type) {
        return createSimpleValue(field, field, type);
    }

    private SimpleValue createSimpleValue(String field, String elementName, Class type) {
        return createSimpleValue(field, getDefaultNamespaceUri(), elementName, type);
    }

    /**
     * The value always takes the schema version from getSchemaVersion(), whatever the namespace
     * given.
     */
    protected SimpleValue createSimpleValue(String field, String namespaceUri, String elementName, Class type) {
        SimpleValue value = new SimpleValue();
        value.setField(field);
        value.setFieldType(type);
        value.setName(elementName);
        value.setNamespaceUri(namespaceUri);
        value.setSchema(getSchemaVersion());
        return value;
    }
}
