package com.calbeto.data.api.marshalling.atom;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.convert.PublicIdFromStringConverter;
import com.calbeto.data.api.marshalling.convert.PublicIdToStringConverter;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;

import java.net.URI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Implements the class responsible for binding regular and extension <code>Entry</code> field. The binding utilizes bindings for marshalling out and unmarshalling in the
 * fields associated with {@link Entry} objects.
 */
public class AtomEntryBinding extends AtomBaseObjectsBinding<Entry>
{
    // Local name constants
    private static final String ID = "id";
    /**
     * Used both as a map key and as the rel value written on the link that carries the entry id.
     */
    private static final String SELF = "self";
    private static final String GUID = "guid";
    private static final String UPDATED = "updated";
    private static final String AUTHOR = "author";
    private static final String TITLE = "title";
    private static final String SUMMARY = "summary";
    private static final String ADDED = "added";
    private static final String OWNER_ID = "ownerId";
    private static final String ADDED_BY_USER_ID = "addedByUserId";
    private static final String UPDATED_BY_USER_ID = "updatedByUserId";
    private static final String VERSION = "version";
    private static final String LOCKED = "locked";

    // Bindings for fields contained within an entry
    private Map<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>> entryBindings;

    // Bindings for fields contained within a data-object (a type of entry)
    private Map<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>> dataObjectBindings;

    /**
     * <p>
     * Constructs a new binding for binding <code>Entry</code> fields.
     * </p>
     *
     * @throws MarshallingException if a field binding cannot be created.
     * @throws ExtensionDefinitionException if a field binding cannot be defined.
     */
    public AtomEntryBinding() throws MarshallingException, ExtensionDefinitionException
    {
        initializeBindings();
    }

    /**
     * Writes fields in map insertion order, with entry fields before data-object fields. The
     * data-object fields are written only for DataObject instances.
     */
    @Override
    public void marshalFrom(Entry entry, XMLStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException, XMLStreamException
    {
        // Marshall the straight-forward entry fields
        for (FieldBinding<XMLStreamReader, XMLStreamWriter> binding : entryBindings.values())
        {
            binding.marshalFrom(entry, writer, marshalContext);
        }

        // Marshall all the fields if this is a data-object
        if (entry instanceof DataObject)
        {
            for (FieldBinding<XMLStreamReader, XMLStreamWriter> binding : dataObjectBindings.values())
            {
                binding.marshalFrom(entry, writer, marshalContext);
            }
        }
    }

    @Override
    public boolean unmarshalTo(QName qName, com.calbeto.data.api.objects.Entry entry, XMLStreamReader reader) throws MarshallingException
    {
        // Precondition: every binding starts reading from the start tag of its own element.
        if (!reader.isStartElement())
        {
            throw new IllegalStateException("Reader must be at start element");
        }

        // Entry bindings take precedence. Data-object bindings are consulted only when no entry
        // binding matches and the entry is a DataObject.
        FieldBinding<XMLStreamReader, XMLStreamWriter> binding = entryBindings.get(qName);

        // Try data-object bindings if nothing found for entry
        if ((binding == null) && (entry instanceof DataObject))
        {
            binding = dataObjectBindings.get(qName);
        }

        if (binding != null)
        {
            binding.unmarshalTo(entry, reader);
            // True means the binding consumed the element. False tells the caller that this
            // element is not an entry or data-object field, and the reader has not moved.
            return true;
        }

        // Indicate this doesn't pertain to entry or data-object fields
        return false;
    }


    private void initializeBindings() throws MarshallingException, ExtensionDefinitionException
    {
        // Create the binding map for entries first
        // Note: order is significant
        entryBindings = new LinkedHashMap<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>>();
        // The entry id is carried by a link with rel="self", not by the Atom id element.
        entryBindings.put(new QName(NamespaceConstants.ATOM_URI, SELF), new EntryIdBinding());
        // The Atom id element carries the guid, so the key "id" maps to the guid binding, not to
        // the id field.
        entryBindings.put(new QName(NamespaceConstants.ATOM_URI, ID), new EntryGuidBinding());

        createAndRegisterBinding(entryBindings, createSimpleValue(UPDATED, Date.class), UPDATED);

        entryBindings.put(new QName(NamespaceConstants.ATOM_URI, AUTHOR),
                          new AtomAuthorBinding()
                          {
                              @Override
                              public String getAuthor(Object obj)
                              {
                                  return ((Entry) obj).getAuthor();
                              }

                              @Override
                              public void setAuthor(Object entry, String author)
                              {
                                  ((Entry) entry).setAuthor(author);
                              }
                          });

        createAndRegisterBinding(entryBindings, createSimpleValue(TITLE, String.class), TITLE);

        // The description field is written and read as the Atom summary element.
        createAndRegisterBinding(entryBindings, createSimpleValue("description", NamespaceConstants.ATOM_URI, SUMMARY, String.class),
                                 NamespaceConstants.ATOM_URI, SUMMARY);

        // DataObject bindings
        dataObjectBindings = new LinkedHashMap<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>>();
        // Data-object fields live in their own namespace, and each QName key repeats the namespace
        // and local name given to createSimpleValue.
        createAndRegisterBinding(dataObjectBindings,
                                 createSimpleValue(ADDED, NamespaceConstants.PL_OBJECT_URI, ADDED, Date.class),
                                 NamespaceConstants.PL_OBJECT_URI, ADDED);
        createAndRegisterBinding(dataObjectBindings,
                                 createSimpleValue(OWNER_ID, NamespaceConstants.PL_OBJECT_URI, OWNER_ID, URI.class),
                                 NamespaceConstants.PL_OBJECT_URI, OWNER_ID);
        createAndRegisterBinding(dataObjectBindings,
                                 createSimpleValue(ADDED_BY_USER_ID, NamespaceConstants.PL_OBJECT_URI, ADDED_BY_USER_ID, URI.class),
                                 NamespaceConstants.PL_OBJECT_URI, ADDED_BY_USER_ID);
        createAndRegisterBinding(dataObjectBindings,
                                 createSimpleValue(UPDATED_BY_USER_ID, NamespaceConstants.PL_OBJECT_URI, UPDATED_BY_USER_ID, URI.class),
                                 NamespaceConstants.PL_OBJECT_URI, UPDATED_BY_USER_ID);
        createAndRegisterBinding(dataObjectBindings,
                                 createSimpleValue(VERSION, NamespaceConstants.PL_OBJECT_URI, VERSION, Long.class),
                                 NamespaceConstants.PL_OBJECT_URI, VERSION);
        createAndRegisterBinding(dataObjectBindings,
                                 createSimpleValue(LOCKED, NamespaceConstants.PL_OBJECT_URI, LOCKED, Boolean.class),
                                 NamespaceConstants.PL_OBJECT_URI, LOCKED);
    }

    /**
     * Implements the binding that handles marshalling and unmarshalling the <code>guid</code> field.
     * The field will be marshalled using the &lt;id&gt; tag.  For unmarshalling, the <code>reader</code>
     * must be positioned at &lt;id&gt; start element of the element.  The text of the &lt;id&gt; element
     * holds the guid.
     */
    private class EntryGuidBinding implements FieldBinding<XMLStreamReader, XMLStreamWriter>
    {
        private final PublicIdToStringConverter pidConverter = new PublicIdToStringConverter();
        private final PublicIdFromStringConverter fromStringConverter = new PublicIdFromStringConverter();

        @Override
        public String getFieldName()
        {
            return GUID;
        }

        @Override
        public FieldHandler<?, XMLStreamReader, XMLStreamWriter> getValueHandler()
        {
            return null;
        }

        @Override
        public void marshalFrom(Object obj, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException
        {
            String guid = ((Entry) obj).getGuid();
            // A null guid writes nothing. A blank guid writes an empty id element, and the
            // converter is not called for it.
            if (guid == null)
            {
                return;
            }
            guid = guid.trim();
            try
            {
                writer.writeStartElement(NamespaceConstants.ATOM_URI, ID);
                if (guid.length() > 0)
                {
                    writer.writeCharacters(pidConverter.convertToString(guid));
                }
                writer.writeEndElement();
            }
            catch (XMLStreamException e)
            {
                throw new MarshallingException(e);
            }
        }

        @Override
        public void unmarshalTo(Object target, XMLStreamReader reader) throws MarshallingException
        {
            try
            {
                // Make sure the reader is in proper state for reading character elements.
                AtomUnmarshaller.verifyStartTag(reader, NamespaceConstants.ATOM_URI, ID);
                ((Entry) target).setGuid(fromStringConverter.convertFromString(reader.getElementText()));
                // getElementText leaves the reader on the id end tag, and this moves past it.
                reader.next();
            }
            catch (Exception e)
            {
                throw new MarshallingException(e);
            }
        }
    }

    /**
     * Implementation of the binding that handles marshalling and unmarshalling the <code>id</code> field.
     * As per ATOM spec the marshalled output is an empty link element with rel=self. The value of the
     * <code>id</code> field is marshalled to/from the href attribute of the link element.
     *
     * @see com.calbeto.data.api.objects.Entry#getId()
     */
    private class EntryIdBinding implements FieldBinding<XMLStreamReader, XMLStreamWriter>
    {

        @Override
        public String getFieldName()
        {
            return ID;
        }

        @Override
        public FieldHandler<?, XMLStreamReader, XMLStreamWriter> getValueHandler()
        {
            return null;
        }

        @Override
        public void marshalFrom(Object obj, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException
        {
            URI id = ((Entry) obj).getId();
            // A null id writes no link element at all.
            if (id == null)
            {
                return;
            }

            try
            {
                // Writes an element with no content and only the rel and href attributes.
                writer.writeStartElement(NamespaceConstants.ATOM_URI, AtomConstants.LINK);
                writer.writeAttribute(AtomConstants.REL, SELF);
                writer.writeAttribute(AtomConstants.HREF, id.toString());
                writer.writeEndElement();
            }
            catch (XMLStreamException e)
            {
                // Keeps the stream exception's message as the MarshallingException message.
                throw new MarshallingException(e.getMessage(), e);
            }
        }

        @Override
        public void unmarshalTo(Object target, XMLStreamReader reader) throws MarshallingException
        {
            // Make sure we are in the proper place
            AtomUnmarshaller.verifyStartTag(reader, NamespaceConstants.ATOM_URI, AtomConstants.LINK);
            try
            {
                ((Entry) target).setId(new URI(reader.getAttributeValue(null, AtomConstants.HREF)));

                // Skip the element to advance the parser
                MarshallingUtils.skipElement(reader);
            }
            catch (Exception e)
            {
                throw new MarshallingException(e);
            }
        }

    }
}
