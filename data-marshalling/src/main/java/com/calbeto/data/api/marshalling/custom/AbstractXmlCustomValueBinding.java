/*
 * Binds an object's custom values, a map keyed by FieldInfo and obtained through a
 * CustomValueAccessStrategy, to and from StAX XML elements. Writing walks every entry and picks a
 * map, collection or single-value path, and each path builds its binding around a handler from the
 * subclass's getValueHandler. Reading starts at one element's start tag and derives the FieldInfo
 * key from the element name. It then appends to a list, fills a map, or stores a single value, and
 * a repeated key turns into a list. Reading asks the strategy to create the map when it is
 * missing; writing does not, so objects without custom values write nothing.
 */
package com.calbeto.data.api.marshalling.custom;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.EmptyValueCheckFactory;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionElementBinding;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionWrapper;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionWrapperFactory;
import com.calbeto.data.api.marshalling.extension.binding.map.MapEntryBinding;
import com.calbeto.data.api.marshalling.extension.binding.map.PassthroughMapValueBinding;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;
import com.calbeto.data.api.objects.FieldInfo;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class AbstractXmlCustomValueBinding implements FieldBinding<XMLStreamReader, XMLStreamWriter> {
    /**
     * Never null after construction; the default strategy reads and creates DataObject custom
     * values.
     */
    private CustomValueAccessStrategy customValuesGetter;

    /**
     * Called for every value written or read; the map paths pass a name whose override is set to
     * "value".
     */
    protected abstract AttributedFieldHandler getValueHandler(String namespace, OverridableName name);

    protected AbstractXmlCustomValueBinding(CustomValueAccessStrategy customValuesGetter) {
        if (customValuesGetter == null) {
            throw new NullPointerException();
        }
        this.customValuesGetter = customValuesGetter;
    }

    public AbstractXmlCustomValueBinding() {
        this(new DataObjectCustomValueAccess());
    }

    /**
     * No single field name or handler applies here; handlers are obtained per element through the
     * abstract getValueHandler instead.
     */
    public String getFieldName() {
        return null;
    }

    public FieldHandler<?, XMLStreamReader, XMLStreamWriter> getValueHandler() {
        return null;
    }

    @Override
    public void marshalFrom(Object object, XMLStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException {

        // autoCreate is false here, so an object with no custom map, or one the strategy does not
        // recognise, yields null and nothing is written.
        Map<FieldInfo, Object> customValues = customValuesGetter.getCustomValues(object, false);
        if (customValues != null) {
            for (Map.Entry<FieldInfo, Object> mapEntry : customValues.entrySet()) {
                marshalCustomValue(mapEntry.getKey(), mapEntry.getValue(), writer, marshalContext);
            }
        }
    }

    @Override
    public void unmarshalTo(Object object, XMLStreamReader reader) throws MarshallingException {
        // Callers must position the reader on the element's start tag; otherwise an
        // IllegalStateException is thrown before anything is read.
        checkTagStart(reader);
        FieldInfo field = getField(reader);

        // List markers are checked before map markers, so an element flagged as both is read as a
        // list.
        if (CollectionElementBinding.isList(reader)) {
            List value = getListValue(field, object);
            CollectionWrapper collection = CollectionWrapperFactory.wrapCollection(value);
            unmarshalListValue(collection, field, reader);
        } else if (MapEntryBinding.isMap(reader)) {
            Map value = getMapValue(field, object);
            unmarshalMapValue(value, reader);
        } else {
            // A single value is stored directly, or appended to a list if the key already holds a
            // value.
            Object value = unmarshalValue(field, reader);
            addUntypedValue(object, field, value);
        }
    }

    /**
     * Subclasses may override this to derive the key differently; here the element's namespace
     * URI, prefix and local name are copied into a fresh FieldInfo.
     */
    protected FieldInfo getField(XMLStreamReader reader) {
        QName elementName = reader.getName();

        FieldInfo field = new FieldInfo();
        field.setNamespace(elementName.getNamespaceURI());
        field.setNamespacePrefix(elementName.getPrefix());
        field.setFieldName(elementName.getLocalPart());
        return field;
    }

    private void unmarshalMapValue(Map map, XMLStreamReader reader) throws MarshallingException {
        QName name = reader.getName();
        // The entry-value handler is requested with the local name overridden to "value", matching
        // marshalMap, so written maps and read maps use the same naming.
        OverridableName valueName = new OverridableName(name.getLocalPart());
        valueName.setOverrideName("value");
        AttributedFieldHandler valueHandler = getValueHandler(name.getNamespaceURI(), valueName);
        // Wrapping the handler routes each entry read back through unmarshalValue.
        final MapEntryBinding mapBinding = new MapEntryBinding(name.getNamespaceURI(), name.getLocalPart(),
                new PassthroughMapValueBinding(new MapValueHandlerWrapper(valueHandler)));
        // A MarshallingException here is not rethrown; the reader is skipped to the map's end tag
        // and unmarshalTo returns normally.
        try {
            mapBinding.unmarshalTo(map, reader);
        } catch (MarshallingException badType) {
            // read off the rest of the value so the input stream is left in a consistent state
            MarshallingUtils.skipToEndTag(reader, name);
        }
    }

    private void unmarshalListValue(CollectionWrapper collection, FieldInfo field, XMLStreamReader reader) throws MarshallingException {
        // The element handler is looked up by the field's namespace and name, the same pair that
        // marshalCollection uses when writing.
        final CollectionElementBinding elementBinding = new CollectionElementBinding(
                getValueHandler(field.getNamespace(), field.getFieldName()),
                EmptyValueCheckFactory.<Object>getInstance(Object.class));
        elementBinding.unmarshalTo(collection, reader);
    }

    private Object unmarshalValue(FieldInfo field, XMLStreamReader reader) throws MarshallingException {
        AttributedFieldHandler valueHandler = getValueHandler(field.getNamespace(), field.getFieldName());
        return unmarshalValue(reader, valueHandler);
    }

    private Object unmarshalValue(XMLStreamReader reader, FieldHandler valueHandler) throws MarshallingException {
        return valueHandler.unmarshal(reader);
    }

    /**
     * An existing non-list value becomes the first element of a new list, so a key holding "a"
     * becomes ["a"], while an existing List is returned as is. The new list is stored before
     * returning, so later calls append to that same list.
     */
    private List getListValue(FieldInfo field, Object object) throws MarshallingException {
        Map<FieldInfo, Object> customValues = getCustomValues(object);
        Object value = customValues.get(field);
        if (!(value instanceof List)) {
            List list = newList();
            customValues.put(field, list);
            if (value != null) {
                list.add(value);
            }
        }
        return (List) customValues.get(field);
    }

    private Map getMapValue(FieldInfo field, Object object) throws MarshallingException {
        Map<FieldInfo, Object> customValues = getCustomValues(object);
        // An existing value under the key is cast to Map and reused; only a missing value is
        // replaced by a new map stored on the object.
        Map value = (Map) customValues.get(field);
        if (value == null) {
            value = newMap();
            customValues.put(field, value);
        }
        return value;
    }

    /**
     * The concrete Map and List types come from BeanPropertyUtils, and any creation failure is
     * wrapped in a MarshallingException.
     */
    private Map newMap() throws MarshallingException {
        try {
            return (Map) BeanPropertyUtils.createValueOfType(Map.class);
        } catch (Exception e) {
            throw new MarshallingException("Error creating new map", e);
        }
    }

    private List newList() throws MarshallingException {
        try {
            return (List) BeanPropertyUtils.createValueOfType(List.class);
        } catch (Exception e) {
            throw new MarshallingException("Error creating new list", e);
        }
    }

    private Map<FieldInfo, Object> getCustomValues(Object object) {
        // Reading passes autoCreate true, so a recognised object gets a map on demand; the
        // strategies shown still return null for other object types.
        return customValuesGetter.getCustomValues(object, true);
    }

    private void addUntypedValue(Object object, FieldInfo field, Object value) throws MarshallingException {
        Map<FieldInfo, Object> customValues = getCustomValues(object);
        // For duplicate elements, the first occurrence is stored as a plain value and the second
        // promotes it through getListValue, so reading "a" then "b" leaves the key holding ["a",
        // "b"].
        Object existingValue = customValues.get(field);
        if (existingValue == null) {
            customValues.put(field, value);
        } else {
            List list = getListValue(field, object);
            list.add(value);
        }
    }

    private void checkTagStart(XMLStreamReader reader) {
        // assert start
        if (!reader.isStartElement()) {
            throw new IllegalStateException("Reader must be at start tag");
        }
    }

    private void marshalCustomValue(FieldInfo key, Object value, XMLStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException {
        String namespace = key.getNamespace();
        String name = key.getFieldName();

        // Maps are checked before collections, so a Map value is always written as map entries.
        if (value instanceof Map) {
            marshalMap(namespace, name, (Map) value, writer, marshalContext);
        } else if (CollectionWrapperFactory.isCollection(value)) {
            marshalCollection(namespace, name, CollectionWrapperFactory.wrapCollection(value), writer, marshalContext);
        } else {
            marshalSingleValue(namespace, name, value, writer, marshalContext);
        }
    }

    private void marshalSingleValue(String namespace, String name, Object value, XMLStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException {
        AttributedFieldHandler marshaller = getValueHandler(namespace, name);
        marshaller.marshal(value, writer, marshalContext);
    }

    private void marshalCollection(String namespace, String name, CollectionWrapper collection, XMLStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException {
        AttributedFieldHandler marshaller = getValueHandler(namespace, name);
        // Every element of the collection is written with the one handler resolved for the key's
        // namespace and name.
        final CollectionElementBinding collectionBinding = new CollectionElementBinding(marshaller, null);
        collectionBinding.marshalFrom(collection, writer, marshalContext, true);
    }

    private void marshalMap(String namespace, String name, Map<String, Object> map, XMLStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException {
        // Uses the same "value" override name as unmarshalMapValue, so written maps read back
        // through a matching handler.
        OverridableName valueName = new OverridableName(name);
        valueName.setOverrideName("value");
        AttributedFieldHandler marshaller = getValueHandler(namespace, valueName);
        final MapEntryBinding mapBinding = new MapEntryBinding(namespace, name, new PassthroughMapValueBinding(marshaller));
        mapBinding.marshalFrom(map, writer, marshalContext, true);
    }

    /**
     * Get the value handler for the given namespace and element name pair
     *
     * @param namespace namespace to get handler for
     * @param name      Element name for which to get the handler
     * @return the value handler applicable for the namespace and element name pair
     */
    private AttributedFieldHandler getValueHandler(String namespace, String name) {
        // The plain name is wrapped in an OverridableName with no override set.
        return getValueHandler(namespace, new OverridableName(name));
    }

    /**
     * Adapts the value handler for map entries: writes delegate directly, and reads go through the
     * outer unmarshalValue helper.
     */
    private class MapValueHandlerWrapper implements FieldHandler<Object, XMLStreamReader, XMLStreamWriter> {
        private FieldHandler valueHandler;

        private MapValueHandlerWrapper(final FieldHandler valueHandler) {
            this.valueHandler = valueHandler;
        }

        @Override
        public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
            valueHandler.marshal(value, outputStream, marshalContext);
        }

        @Override
        public void marshalEmpty(XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
            valueHandler.marshalEmpty(outputStream, marshalContext);
        }

        @Override
        public Object unmarshal(XMLStreamReader reader) throws MarshallingException {
            return unmarshalValue(reader, valueHandler);
        }
    }
}
