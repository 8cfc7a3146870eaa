/*
 * Converts a Link to and from an XML element. Title and type are unqualified attributes, target is
 * an attribute in the object namespace and href is the element text. Unmarshalling copies the
 * start tag's attributes into a map, removes each recognised one through the protected getters,
 * forwards the rest to an optional callback and then reads the text. RSSImageHandler reuses these
 * protected steps to add its own attribute. Marshalling skips null and empty links entirely, while
 * marshalEmpty writes a bare element carrying only the extra attributes.
 */
package com.calbeto.data.api.marshalling.extension.handler.rss;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.handler.AbstractXmlHandler;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;
import com.calbeto.data.api.objects.type.Link;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads and writes a link element: title, type and target as attributes, the href as element text.
 */
public class RSSLinkHandler extends AbstractXmlHandler implements AttributedFieldHandler
{
    private static final String TITLE_ATTRIBUTE = "title";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String TARGET_ATTRIBUTE = "target";

    public RSSLinkHandler(String namespace, OverridableName name)
    {
        super(namespace, name);
    }

    /**
     * Unrecognised attributes are dropped because no callback is given.
     */
    public Object unmarshal(XMLStreamReader inputStream) throws MarshallingException
    {
        return unmarshal(null, inputStream);
    }

    public Object unmarshal(UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream)
            throws MarshallingException
    {
        verifyStartTag(inputStream);
        // Read before getHref, because getElementText moves the reader off the start tag and the
        // attributes can no longer be read from it.
        Map<QName, String> attributeMap = getAttributeMap(inputStream);
        try
        {
            String title = getTitleAttribute(attributeMap);
            String type = getTypeAttribute(attributeMap);
            String target = getTargetAttribute(attributeMap);

            // Runs after the three removals, so only attributes this handler does not model are
            // reported.
            callbackRemainingAttributes(attributeCallback, attributeMap);

            String href = getHref(inputStream);
            // getElementText stops on the end tag; this call advances past it for the caller.
            inputStream.next();

            // Example: an element with no attributes and empty text gives four nulls here and
            // returns null. An element with only title="News" returns Link(null, "News", null,
            // null).
            if (title == null && type == null && target == null && href == null)
            {
                return null;
            }
            else
            {
                return new Link(href, title, type, target);
            }
        }
        catch (XMLStreamException parseError)
        {
            throw new MarshallingException(parseError);
        }
    }

    public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext)
            throws MarshallingException
    {
        marshal(value, null, outputStream, marshalContext);
    }

    public void marshal(Object value, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream,
            MarshallingContext marshalContext)
            throws MarshallingException
    {
        Link link = (Link) value;
        // A null value, or one with all four fields null, writes nothing, not even an empty
        // element.
        if (link != null && !isEmptyValue(link))
        {
            try
            {
                outputStream.writeStartElement(getNamespace(), getName());
                writeLinkAttributes(outputStream, link);
                // Extra attributes go after the link attributes and before the text, since StAX
                // accepts attributes only before element content.
                MarshallingUtils.writeAttributes(additionalAttributes, outputStream);
                writeHref(outputStream, link);
                outputStream.writeEndElement();
            }
            catch (XMLStreamException e)
            {
                throw new MarshallingException(String.format("Error writing link {%s}%s", getNamespace(), getName()), e);
            }
        }
    }

    /**
     * Writes the element with only the given attributes and no text, whatever the value. It takes
     * the name from name.getOverrideName() and the namespace from the field directly.
     */
    public void marshalEmpty(Map<QName, String> additionalAttributes, XMLStreamWriter outputStream,
            MarshallingContext marshalContext) throws MarshallingException {
        try {
            outputStream.writeStartElement(namespace, name.getOverrideName());
            MarshallingUtils.writeAttributes(additionalAttributes, outputStream);
            outputStream.writeEndElement();
        } catch (XMLStreamException e) {
            throw new MarshallingException("Error writing empty element", e);
        }
    }

    protected void callbackRemainingAttributes(UnhandledAttributeCallback attributeCallback,
            Map<QName, String> attributeMap)
    {
        // With no callback, leftover attributes are discarded.
        if (attributeCallback == null)
        {
            return;
        }
        for (QName attributeName : attributeMap.keySet())
        {
            String namespace = attributeName.getNamespaceURI();
            // QName stores a missing namespace as the empty string, so unqualified attributes take
            // the no-namespace branch; every other attribute is reported with its URI.
            if (namespace != null && !namespace.equals(""))
            {
                attributeCallback.unhandledAttributeInOtherNamespace(namespace, attributeName.getLocalPart(),
                        attributeMap.get(attributeName));
            }
            else
            {
                attributeCallback.unhandledAttributeInNoNamespace(attributeName.getLocalPart(),
                        attributeMap.get(attributeName));
            }
        }
    }

    protected Map<QName, String> getAttributeMap(XMLStreamReader inputStream)
    {
        // Keys are QNames, whose equality uses the namespace URI and local part but not the
        // prefix, so the getters find an attribute whatever prefix the document used.
        Map<QName, String> attributeMap = new HashMap<QName, String>();
        for (int i = 0; i < inputStream.getAttributeCount(); i++)
        {
            attributeMap.put(inputStream.getAttributeName(i), inputStream.getAttributeValue(i));
        }
        return attributeMap;
    }

    /**
     * Only a link with all four fields null counts as empty. Example: Link("", null, null, null)
     * is not empty, so it is written as an element with empty text, and getHref reads that back as
     * a null href, making unmarshal return null.
     */
    protected boolean isEmptyValue(Link link)
    {
        return link.getHref() == null && link.getTitle() == null && link.getType() == null
                && link.getTarget() == null;
    }

    protected void writeHref(XMLStreamWriter outputStream, Link link) throws XMLStreamException
    {
        // With no href the element has no text, which getHref reads back as null.
        if (link.getHref() != null)
        {
            outputStream.writeCharacters(link.getHref());
        }
    }

    protected void writeLinkAttributes(XMLStreamWriter outputStream, Link link) throws XMLStreamException
    {
        if (link.getTitle() != null)
        {
            outputStream.writeAttribute(TITLE_ATTRIBUTE, link.getTitle());
        }
        if (link.getType() != null)
        {
            outputStream.writeAttribute(TYPE_ATTRIBUTE, link.getType());
        }
        if (link.getTarget() != null)
        {
            // Target is namespace-qualified. The writer needs a prefix bound to that URI or
            // namespace repairing turned on; otherwise StAX throws XMLStreamException.
            outputStream.writeAttribute(NamespaceConstants.PL_OBJECT_URI, TARGET_ATTRIBUTE, link.getTarget());
        }
    }

    protected String getHref(XMLStreamReader inputStream) throws XMLStreamException
    {
        // getElementText requires the reader to be on a start tag and throws XMLStreamException if
        // it meets a child element.
        String href = inputStream.getElementText();
        // Empty text is mapped to null, so a missing href and an empty one read back the same.
        if ("".equals(href))
        {
            href = null;
        }
        return href;
    }

    protected String getTargetAttribute(Map<QName, String> attributes)
    {
        return attributes.remove(new QName(NamespaceConstants.PL_OBJECT_URI, TARGET_ATTRIBUTE));
    }

    protected String getTypeAttribute(Map<QName, String> attributes)
    {
        // QName turns a null namespace into the empty string, so this key matches attributes
        // written without a namespace.
        return attributes.remove(new QName(null, TYPE_ATTRIBUTE));
    }

    protected String getTitleAttribute(Map<QName, String> attributes)
    {
        return attributes.remove(new QName(null, TITLE_ATTRIBUTE));
    }
}
