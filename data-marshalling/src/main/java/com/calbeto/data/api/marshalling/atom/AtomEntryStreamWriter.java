package com.calbeto.data.api.marshalling.atom;

import com.calbeto.data.api.marshalling.XMLStreamWriterDecorator;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class decorates an XMLStreamWriter with additional logic to insure that an atom {@code <content>} tag is inserted into the entry being marshaled.
 */
class AtomEntryStreamWriter extends XMLStreamWriterDecorator
{
    private static final String CONTENT_ELEMENT = "content";
    private boolean validFeedRequired = false;

    // The following fields are used for tracking required <content> tags in marshaled feeds
    // (and not other random types of elements that might be inserted).
    // The depth integer is tracked to keep track of entry boundaries and of the number of child elements
    // the current entry potentially has. The isValid boolean is used to keep track of whether the
    // current entry already has a <content> element or an alternate link.
    private boolean isValid = false;
    private QName currentElement = null;
    /**
     * Depth counts open elements inside the current entry. 0 means only the entry is open, and 1
     * means a direct child of the entry is open.
     */
    private int depth = -1; // -1 indicates we're not moving through an entry right now
    /**
     * The depth of currentElement, which its attributes are checked at. An empty element's depth
     * is popped before its attributes are written.
     */
    private int currentDepth = -1;

    /**
     * Constructs a new feed-aware stream writer that inserts a content element into atom entries lacking one.
     *
     * @param writer is the writer to forward all methods on to.
     * @param validFeedRequired if <code>false</code> this stream writer never inserts content elements.
     */
    public AtomEntryStreamWriter(XMLStreamWriter writer, boolean validFeedRequired)
    {
        super(writer);

        this.validFeedRequired = validFeedRequired;
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException
    {
        // An element written without a namespace is tracked as if it were in the Atom namespace.
        super.writeStartElement(localName);
        checkElement(NamespaceConstants.ATOM_URI, localName);
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
    {
        super.writeStartElement(namespaceURI, localName);
        checkElement(namespaceURI, localName);
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        super.writeStartElement(prefix, localName, namespaceURI);
        checkElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
    {
        super.writeEmptyElement(namespaceURI, localName);
        checkElement(namespaceURI, localName);
        // An empty element has no end tag to pop it, so the depth it just pushed is popped here.
        checkValidFeed();
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        super.writeEmptyElement(prefix, localName, namespaceURI);
        checkElement(namespaceURI, localName);
        checkValidFeed();
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException
    {
        super.writeEmptyElement(localName);
        checkElement(NamespaceConstants.ATOM_URI, localName);
        checkValidFeed();
    }

    @Override
    public void writeEndElement() throws XMLStreamException
    {
        // Must run before the real end tag is written, so that a missing content element is
        // inserted inside the entry, just before it closes.
        checkValidFeed();
        super.writeEndElement();
    }

    @Override
    public void writeEndDocument() throws XMLStreamException
    {
        super.writeEndDocument();
    }

    @Override
    public void close() throws XMLStreamException
    {
        super.close();
    }

    @Override
    public void flush() throws XMLStreamException
    {
        super.flush();
    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException
    {
        super.writeAttribute(localName, value);
        // Attributes follow their start element, so currentElement is the element they belong to.
        // This overload passes a null namespace, which is the only form isAlternateLink accepts.
        checkAttribute(null, localName, value);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
    {
        super.writeAttribute(prefix, namespaceURI, localName, value);
        checkAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
    {
        super.writeAttribute(namespaceURI, localName, value);
        checkAttribute(namespaceURI, localName, value);
    }

    private void checkElement(String namespaceUri, String localName)
    {
        if (!validFeedRequired)
        {
            return;
        }

        if (isEntryElement(namespaceUri, localName))
        {
            currentElement = new QName(namespaceUri, localName);
            // A new entry start restarts tracking, with no content found yet.
            depth = 0;
            isValid = false;
        }
        else if (depth >= 0)
        {
            currentElement = new QName(namespaceUri, localName);
            depth++;
            currentDepth = depth;

            // Only a content element that is a direct child of the entry counts. A deeper one does
            // not.
            if ((depth == 1) && isContentElement(namespaceUri, localName))
            {
                isValid = true;
            }
        }
    }

    private void checkAttribute(String namespaceUri, String localName, String value)
    {
        if (!validFeedRequired || (depth < 0))
        {
            return;
        }

        if ((currentDepth == 1) && isAlternateLink(namespaceUri, localName, value))
        {
            isValid = true;
        }
    }

    private void checkValidFeed() throws XMLStreamException
    {
        if (!validFeedRequired || (depth < 0))
        {
            return;
        }

        // The post-decrement compares the old value. Depth 0 means the entry itself is closing,
        // after which depth becomes -1 and tracking stops.
        if (depth-- == 0)
        {
            if (!isValid)
            {
                this.writeContentElement();
            }
        }
    }

    private void writeContentElement() throws XMLStreamException
    {
        // Written to the wrapped writer directly, bypassing this decorator's tracking, so the
        // inserted element does not change the depth.
        writer.writeEmptyElement(NamespaceConstants.ATOM_URI, CONTENT_ELEMENT);
    }

    private boolean isEntryElement(String namespaceUri, String localName)
    {
        return NamespaceConstants.ATOM_URI.equals(namespaceUri) && AtomConstants.ENTRY.equals(localName);
    }

    private boolean isContentElement(String namespaceUri, String localName)
    {
        return NamespaceConstants.ATOM_URI.equals(namespaceUri) && CONTENT_ELEMENT.equals(localName);
    }

    private boolean isAlternateLink(String namespaceUri, String localName, String value)
    {
        // currentElement is never null here, because depth reaches 1 only after checkElement has
        // set it.
        return (NamespaceConstants.ATOM_URI.equals(currentElement.getNamespaceURI()) &&
                AtomConstants.LINK.equals(currentElement.getLocalPart())) &&
               ((namespaceUri == null) && AtomConstants.REL.equals(localName) && (value.equals("alternate")));
    }


}
