package com.calbeto.data.api.marshalling.atom;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * <p>
 * Represents the <code>AtomAuthorBinding</code> class, which handles the &lt;author&gt;
 * field.
 * </p>
 * <p>
 * The author field represents the author of an entry.
 * </p>
 */
public abstract class AtomAuthorBinding implements FieldBinding<XMLStreamReader, XMLStreamWriter>
{
    // Common local names
    private static final String AUTHOR = "author";
    /**
     * Local name of the only child whose text becomes the author. It is always written in the Atom
     * namespace.
     */
    private static final String NAME = "name";

    @Override
    public String getFieldName()
    {
        return AUTHOR;
    }

    @Override
    public FieldHandler<?, XMLStreamReader, XMLStreamWriter> getValueHandler()
    {
        // No separate value handler: this binding reads and writes the nested elements itself.
        return null;
    }

    @Override
    public void marshalFrom(Object obj, XMLStreamWriter writer, MarshallingContext marshallingContext) throws MarshallingException
    {
        String author = this.getAuthor(obj);
        // A null author writes nothing. A blank author still writes <author><name/></author>,
        // because the text is trimmed but the elements are always written.
        if (author == null)
        {
            return;
        }
        author = author.trim();

        try
        {
            writer.writeStartElement(NamespaceConstants.ATOM_URI, AUTHOR);
            writer.writeStartElement(NamespaceConstants.ATOM_URI, NAME);
            if (author.length() > 0)
            {
                writer.writeCharacters(author);
            }
            writer.writeEndElement();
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
            // The reader is assumed to be positioned at the start element of the element being processed.
            // Verify that the reader is in a proper state
            AtomUnmarshaller.verifyStartTag(reader, NamespaceConstants.ATOM_URI, AUTHOR);
            // Steps past whitespace, comments and text until the first child start tag. Reaching
            // the author end tag first means the element has no children, which is rejected.
            while (true)
            {
                // Move forward until the reader is on the first child element tag
                if (reader.hasNext())
                {
                    reader.next();
                }
                if (reader.getEventType() == XMLStreamReader.END_ELEMENT)
                {
                    // An empty author element is not allowed
                    throw new MarshallingException("Author element must contain subelements");
                }
                if (reader.getEventType() == XMLStreamReader.START_ELEMENT)
                {
                    break;
                }
            }
            // Now we should be on an start element
            // Loop on the elements until we return back to the end of the author tag
            while (reader.getEventType() == XMLStreamReader.START_ELEMENT)
            {
                QName elementName = reader.getName();
                String namespaceUri = elementName.getNamespaceURI();
                String localPart = elementName.getLocalPart();
                // Any child outside the Atom namespace aborts unmarshalling instead of being
                // skipped.
                if (!NamespaceConstants.ATOM_URI.equals(namespaceUri))
                {
                    throw new MarshallingException(String.format("Attribute %s#%s not allowed in author element", namespaceUri, localPart));
                }
                else if (NAME.equals(localPart))
                {
                    // We found a name!
                    setAuthor(target, reader.getElementText());
                    // getElementText leaves the reader on </name>, and this moves it past that end
                    // tag. If there are several name children, the last one sets the author.
                    if (reader.hasNext())
                    {
                        reader.next();
                    }
                    // The element text processing will leave the reader at the end element,
                    // move it to the right place.
                }
                else if ("uri".equals(localPart) || "email".equals(localPart)
                        || "text".equals(localPart) || "scheme".equals(localPart))
                {
                    // Skip these elements; uri and email are the other children of an Atom person
                    MarshallingUtils.skipElement(reader);
                }
                else
                {
                    throw new MarshallingException(String.format("Attribute %s#%s not allowed in author element", namespaceUri, localPart));
                }
                // Advances over whitespace between children, stopping at the next child start tag
                // or at the author end tag, which ends the outer loop.
                while (true)
                {
                    if (reader.getEventType() == XMLStreamReader.START_ELEMENT
                            || reader.getEventType() == XMLStreamReader.END_ELEMENT)
                    {
                        break;
                    }
                    if (reader.hasNext())
                    {
                        reader.next();
                    }
                }
            }
            // Moves past </author> so the caller resumes at the event after this element.
            if (reader.hasNext())
            {
                reader.next();
            }
        }
        catch (Exception e)
        {
            // Every failure is wrapped, including a MarshallingException raised above, which
            // therefore arrives nested inside another one.
            throw new MarshallingException(e);
        }
    }

    /**
     * Gets the author from the specified <code>obj</code>.
     *
     * @param obj is the object to get the author from.
     * @return the author to marshall, author <code>null</code> if the field is not set for the specified object.
     */
    public abstract String getAuthor(Object obj);

    /**
     * Sets the <code>name</code> into <code>obj</code> after extraction from the input document.
     *
     * @param obj is the entry object containing the data source field to unmarshall into.
     * @param name is the author of the entry;
     */
    public abstract void setAuthor(Object obj, String name);
}
