/*
 * Maps an Entry to and from the fields of an RSS item. Bindings live in two insertion-ordered maps
 * keyed by element QName. One holds fields used for any Entry (id, guid, title, description,
 * author, updated), and the other holds fields applied only when the object is a DataObject
 * (added, ownerId, addedByUserId, updatedByUserId, version, locked). marshalFrom writes a fixed
 * sequence of twelve elements and drops the second group for a plain Entry. unmarshalTo handles
 * one start element at a time, checking the Entry map before the DataObject map, and guid is given
 * the nested RSSGuidHandler through a Form.
 */
package com.calbeto.data.api.marshalling.rss;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.convert.PublicIdFromStringConverter;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.Form;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.SimpleValue;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.AbstractXmlHandler;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ItemBinding extends RSSBaseObjectsBinding<Entry> {

    private static final String ID_ELEMENT = "id";
    private static final String GUID_ELEMENT = "guid";
    private static final String TITLE_ELEMENT = "title";
    private static final String DESCRIPTION_ELEMENT = "description";
    private static final String AUTHOR_ELEMENT = "author";
    private static final String UPDATED_ELEMENT = "updated";
    private static final String ADDED_ELEMENT = "added";
    private static final String OWNER_ID_ELEMENT = "ownerId";
    private static final String ADDED_BY_USER_ID_ELEMENT = "addedByUserId";
    private static final String UPDATED_BY_USER_ID_ELEMENT = "updatedByUserId";
    private static final String VERSION_ELEMENT = "version";
    private static final String LOCKED_ELEMENT = "locked";

    /**
     * Namespaces are mixed: guid, title, description and author use the RSS namespace, and the
     * rest use the object namespace. marshalFrom and unmarshalTo look bindings up by these QNames,
     * so each must equal a key that initializeBindings registers.
     */
    private static final QName ID_QNAME = new QName(NamespaceConstants.PL_OBJECT_URI, ID_ELEMENT);
    private static final QName GUID_QNAME = new QName(RSSConstants.NAMESPACE_URI, GUID_ELEMENT);
    private static final QName TITLE_QNAME = new QName(RSSConstants.NAMESPACE_URI, TITLE_ELEMENT);
    private static final QName DESCRIPTION_QNAME = new QName(RSSConstants.NAMESPACE_URI, DESCRIPTION_ELEMENT);
    private static final QName AUTHOR_QNAME = new QName(RSSConstants.NAMESPACE_URI, AUTHOR_ELEMENT);
    private static final QName UPDATED_QNAME = new QName(NamespaceConstants.PL_OBJECT_URI, UPDATED_ELEMENT);
    private static final QName ADDED_QNAME = new QName(NamespaceConstants.PL_OBJECT_URI, ADDED_ELEMENT);
    private static final QName OWNER_ID_QNAME = new QName(NamespaceConstants.PL_OBJECT_URI, OWNER_ID_ELEMENT);
    private static final QName ADDED_BY_USER_ID_QNAME = new QName(NamespaceConstants.PL_OBJECT_URI, ADDED_BY_USER_ID_ELEMENT);
    private static final QName UPDATED_BY_USER_ID_QNAME = new QName(NamespaceConstants.PL_OBJECT_URI, UPDATED_BY_USER_ID_ELEMENT);
    private static final QName VERSION_QNAME = new QName(NamespaceConstants.PL_OBJECT_URI, VERSION_ELEMENT);
    private static final QName LOCKED_QNAME = new QName(NamespaceConstants.PL_OBJECT_URI, LOCKED_ELEMENT);

    /**
     * Bindings applied to any Entry, written or read regardless of the object's runtime type.
     */
    private Map<QName, FieldBinding<XMLStreamReader,XMLStreamWriter>> entryBindings;
    /**
     * Bindings applied only when the target is a DataObject. For a plain Entry they are left out
     * on output and their elements are skipped on input.
     */
    private Map<QName, FieldBinding<XMLStreamReader,XMLStreamWriter>> dataObjectBindings;

    public ItemBinding() throws MarshallingException, ExtensionDefinitionException {
        initializeBindings();
    }

    @Override
    public void marshalFrom(Entry objectToMarshal, XMLStreamWriter xmlWriter, MarshallingContext marshalContext) throws MarshallingException {
        // Output order differs from registration order: ownerId and added are written before
        // updated, and the DataObject fields are interleaved with the Entry ones, so this
        // sequence, not the maps, decides element order.
        marshalEntryField(ID_QNAME, objectToMarshal, xmlWriter, marshalContext);
        marshalEntryField(GUID_QNAME, objectToMarshal, xmlWriter, marshalContext);
        marshalEntryField(TITLE_QNAME, objectToMarshal, xmlWriter, marshalContext);
        marshalEntryField(DESCRIPTION_QNAME, objectToMarshal, xmlWriter, marshalContext);
        marshalEntryField(AUTHOR_QNAME, objectToMarshal, xmlWriter, marshalContext);
        // Each DataObject call returns without writing for a plain Entry, so such an item gets
        // only id, guid, title, description, author and updated.
        marshalDataObjectField(OWNER_ID_QNAME, objectToMarshal, xmlWriter, marshalContext);
        marshalDataObjectField(ADDED_QNAME, objectToMarshal, xmlWriter, marshalContext);
        marshalEntryField(UPDATED_QNAME, objectToMarshal, xmlWriter, marshalContext);
        marshalDataObjectField(ADDED_BY_USER_ID_QNAME, objectToMarshal, xmlWriter, marshalContext);
        marshalDataObjectField(UPDATED_BY_USER_ID_QNAME, objectToMarshal, xmlWriter, marshalContext);
        marshalDataObjectField(VERSION_QNAME, objectToMarshal, xmlWriter, marshalContext);
        marshalDataObjectField(LOCKED_QNAME, objectToMarshal, xmlWriter, marshalContext);
    }

    @Override
    public boolean unmarshalTo(QName qualifiedName, Entry entry, XMLStreamReader xmlReader) throws MarshallingException {
        // Requires the reader on a start element, and checks the Entry map before the DataObject
        // map.
        validateReaderPosition(xmlReader);
        FieldBinding<XMLStreamReader, XMLStreamWriter> binding;

        binding = entryBindings.get(qualifiedName);
        if (binding != null) {
            binding.unmarshalTo(entry, xmlReader);
            return true;
        }

        binding = dataObjectBindings.get(qualifiedName);
        if (binding != null) {
            // An element that only a DataObject can hold is skipped when the target is a plain
            // Entry. Its content is never read into an object without that field, but it is
            // consumed.
            if (entry instanceof DataObject) {
                binding.unmarshalTo(entry, xmlReader);
                return true;
            } else {
                MarshallingUtils.skipElement(xmlReader);
                return true;
            }
        }

        // Unknown names return false and leave the reader on the start element for the caller.
        return false;
    }

    private void validateReaderPosition(XMLStreamReader xmlReader) {
        if (!xmlReader.isStartElement()) {
            throw new IllegalStateException("Reader must be at start element");
        }
    }

    /**
     * The QName must be a key of entryBindings; a name not registered there leaves binding null
     * and the call ends in a NullPointerException.
     */
    private void marshalEntryField(QName elementName, Entry entryToMarshal, XMLStreamWriter xmlWriter, MarshallingContext marshalContext) throws MarshallingException {
        FieldBinding<XMLStreamReader, XMLStreamWriter> binding = entryBindings.get(elementName);
        binding.marshalFrom(entryToMarshal, xmlWriter, marshalContext);
    }

    private void marshalDataObjectField(QName elementName, Entry entryToMarshal, XMLStreamWriter xmlWriter, MarshallingContext marshalContext) throws MarshallingException {
        // Silent no-op for a plain Entry, which keeps marshalFrom free of type checks. For a
        // DataObject the QName must be a key of dataObjectBindings.
        if (!(entryToMarshal instanceof DataObject)) {
            return;
        }

        FieldBinding<XMLStreamReader, XMLStreamWriter> binding = dataObjectBindings.get(elementName);
        binding.marshalFrom(entryToMarshal, xmlWriter, marshalContext);
    }

    private void initializeBindings() throws MarshallingException, ExtensionDefinitionException {
        entryBindings = new LinkedHashMap<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>>();

        // id and updated sit in the Entry map but use the object namespace, so they are built with
        // createSimplePlObjectValue and registered with that namespace.
        SimpleValue id = createSimplePlObjectValue(ID_ELEMENT, URI.class);
        createAndRegisterBinding(entryBindings, id, NamespaceConstants.PL_OBJECT_URI, ID_ELEMENT);

        SimpleValue guid = createSimpleRssValue(GUID_ELEMENT, String.class);
        // guid gets a Form pairing the RSS payload form with RSSGuidHandler, and that Form is set
        // on the value before the value is registered.
        Form guidForm = new Form();
        guidForm.setType(PayloadForm.RSS);
        guidForm.setHandler(RSSGuidHandler.class);
        guid.setForms(Arrays.asList(guidForm));
        createAndRegisterBinding(entryBindings, guid, GUID_ELEMENT);

        SimpleValue title = createSimpleRssValue(TITLE_ELEMENT, String.class);
        createAndRegisterBinding(entryBindings, title, TITLE_ELEMENT);

        SimpleValue description = createSimpleRssValue(DESCRIPTION_ELEMENT, String.class);
        createAndRegisterBinding(entryBindings, description, DESCRIPTION_ELEMENT);

        SimpleValue author = createSimpleRssValue(AUTHOR_ELEMENT, String.class);
        createAndRegisterBinding(entryBindings, author, AUTHOR_ELEMENT);

        SimpleValue updated = createSimplePlObjectValue(UPDATED_ELEMENT, Date.class);
        createAndRegisterBinding(entryBindings, updated, NamespaceConstants.PL_OBJECT_URI, UPDATED_ELEMENT);

        // The second map is created only after all Entry bindings are in place, and every value
        // below uses the object namespace.
        dataObjectBindings = new LinkedHashMap<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>>();

        SimpleValue added = createSimplePlObjectValue(ADDED_ELEMENT, Date.class);
        createAndRegisterBinding(dataObjectBindings, added, NamespaceConstants.PL_OBJECT_URI, ADDED_ELEMENT);

        SimpleValue ownerId = createSimplePlObjectValue(OWNER_ID_ELEMENT, URI.class);
        createAndRegisterBinding(dataObjectBindings, ownerId, NamespaceConstants.PL_OBJECT_URI, OWNER_ID_ELEMENT);

        SimpleValue addedByUserId = createSimplePlObjectValue(ADDED_BY_USER_ID_ELEMENT, URI.class);
        createAndRegisterBinding(dataObjectBindings, addedByUserId, NamespaceConstants.PL_OBJECT_URI, ADDED_BY_USER_ID_ELEMENT);

        SimpleValue updatedByUserId = createSimplePlObjectValue(UPDATED_BY_USER_ID_ELEMENT, URI.class);
        createAndRegisterBinding(dataObjectBindings, updatedByUserId, NamespaceConstants.PL_OBJECT_URI, UPDATED_BY_USER_ID_ELEMENT);

        SimpleValue version = createSimplePlObjectValue(VERSION_ELEMENT, Long.class);
        createAndRegisterBinding(dataObjectBindings, version, NamespaceConstants.PL_OBJECT_URI, VERSION_ELEMENT);

        SimpleValue locked = createSimplePlObjectValue(LOCKED_ELEMENT, Boolean.class);
        createAndRegisterBinding(dataObjectBindings, locked, NamespaceConstants.PL_OBJECT_URI, LOCKED_ELEMENT);
    }

    /**
     * Shorthand for when field and element share a name: createSimpleRssValue("title",
     * String.class) becomes createSimpleValue("title", RSS namespace, "title", String.class).
     */
    private SimpleValue createSimpleRssValue(String field, Class type) {
        return createSimpleRssValue(field, field, type);
    }

    private SimpleValue createSimpleRssValue(String field, String elementName, Class type) {
        return createSimpleValue(field, RSSConstants.NAMESPACE_URI, elementName, type);
    }

    /**
     * Same shorthand for the object namespace: createSimplePlObjectValue("version", Long.class)
     * yields a field and an element both named version under PL_OBJECT_URI.
     */
    private SimpleValue createSimplePlObjectValue(String field, Class type) {
        return createSimplePlObjectValue(field, field, type);
    }

    private SimpleValue createSimplePlObjectValue(String field, String elementName, Class type) {
        return createSimpleValue(field, NamespaceConstants.PL_OBJECT_URI, elementName, type);
    }

    /**
     * Reads a guid element's text through PublicIdFromStringConverter and trims it, and writes a
     * guid element marked isPermaLink="false". It is public and static with a no-argument
     * constructor, and initializeBindings refers to it by class in the guid Form.
     */
    public static class RSSGuidHandler extends AbstractXmlHandler {
        private static final String ISPERMALINK_ATTRIBUTE = "isPermaLink";
        /**
         * One converter per handler instance, used on every unmarshal call.
         */
        private PublicIdFromStringConverter fromStringConverter = new PublicIdFromStringConverter();

        public RSSGuidHandler() {
            super(RSSConstants.NAMESPACE_URI, new OverridableName(GUID_ELEMENT));
        }

        @Override
        public Object unmarshal(XMLStreamReader inputStream) throws MarshallingException {
            // The reader must be on a start tag accepted by verifyStartTag before the text is
            // read.
            verifyStartTag(inputStream);
            try {
                String guid = getGuid(inputStream);
                // getElementText leaves the reader on the guid end tag, and next() steps past it
                // so the caller resumes after the element.
                inputStream.next();
                // Trimmed after conversion, so if the converter returns "  abc " unchanged, the
                // result is "abc".
                return guid.trim();
            } catch (XMLStreamException parseError) {
                // XMLStreamException from reading or advancing is wrapped, so callers only see
                // MarshallingException.
                throw new MarshallingException(parseError);
            }
        }

        private String getGuid(XMLStreamReader inputStream) throws XMLStreamException {
            String value = inputStream.getElementText();
            return fromStringConverter.convertFromString(value);
        }

        @Override
        public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
            // A null value writes nothing at all, not even an empty guid element.
            if (value == null) {
                return;
            }
            // The value must be a String, or the cast fails. Trimming happens before the emptiness
            // check below.
            String guid = ((String)value).trim();
            try {
                writeStartElement(outputStream);
                // isPermaLink is always written as false, whatever the value.
                outputStream.writeAttribute(ISPERMALINK_ATTRIBUTE, "false");
                // A value that is empty or only whitespace still produces the element with its
                // attribute, just with no text content.
                if (guid.length() > 0) {
                    outputStream.writeCharacters(guid);
                }
                outputStream.writeEndElement();
            } catch (XMLStreamException e) {
                // The message names the element by its namespace and name in {namespace}name form.
                throw new MarshallingException(String.format("Error writing guid {%s}%s", getNamespace(), getName()), e);
            }
        }
    }
}
