/*
 * Reads and writes an image element, reusing the link handling it inherits and adding one more
 * attribute, anchorHref, in the same object namespace as target. Unmarshalling removes each known
 * attribute from the start tag's attribute map, reports what is left to an optional callback, then
 * reads the element text as the href and steps past the end tag. Marshalling writes nothing for a
 * null or fully empty image. Otherwise it writes the inherited attributes, anchorHref, any extra
 * attributes and the href text, in that order.
 */
package com.calbeto.data.api.marshalling.extension.handler.rss;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;
import com.calbeto.data.api.objects.type.Image;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Same as {@link RSSLinkHandler} but with an additional anchorHref, as we have for the image element
 */
public class RSSImageHandler extends RSSLinkHandler implements AttributedFieldHandler
{
    /**
     * Local name of the attribute, which is written and read only in
     * NamespaceConstants.PL_OBJECT_URI.
     */
    private static final String ANCHOR_HREF_ATTRIBUTE = "anchorHref";

    public RSSImageHandler(String namespace, OverridableName name)
    {
        super(namespace, name);
    }

    @Override
    public Object unmarshal(XMLStreamReader inputStream) throws MarshallingException
    {
        // With no callback, attributes that are not recognised are dropped.
        return unmarshal(null, inputStream);
    }

    @Override
    public Object unmarshal(UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream)
            throws MarshallingException
    {
        verifyStartTag(inputStream);
        // Attributes must be captured while the reader is on the start tag, because getHref later
        // moves it off with getElementText.
        Map<QName, String> attributeMap = getAttributeMap(inputStream);
        try
        {
            String title = getTitleAttribute(attributeMap);
            String type = getTypeAttribute(attributeMap);
            String target = getTargetAttribute(attributeMap);
            // Each getter removes its key from the map, so only unrecognised attributes reach the
            // callback.
            String anchorHref = getAnchorHrefAttribute(attributeMap);

            callbackRemainingAttributes(attributeCallback, attributeMap);

            String href = getHref(inputStream);
            // getElementText leaves the reader on the end tag; next() steps past it, so the caller
            // resumes at the following event.
            inputStream.next();

            // An element with none of the five values, such as a bare empty image tag, yields null
            // rather than an Image with all fields null.
            if (title == null && type == null && target == null && href == null && anchorHref == null)
            {
                return null;
            }
            else
            {
                return new Image(href, title, type, target, anchorHref);
            }
        }
        catch (XMLStreamException parseError)
        {
            throw new MarshallingException(parseError);
        }
    }

    @Override
    public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext)
            throws MarshallingException
    {
        marshal(value, null, outputStream, marshalContext);
    }

    @Override
    public void marshal(Object value, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream,
            MarshallingContext marshalContext)
            throws MarshallingException
    {
        Image image = (Image) value;
        // A null or empty image produces no element at all; marshalEmpty is the way to write an
        // empty tag.
        if (image != null && !isEmptyValue(image))
        {
            try
            {
                outputStream.writeStartElement(getNamespace(), getName());
                writeLinkAttributes(outputStream, image);
                // Written after the inherited attributes but before any text, since StAX accepts
                // attributes only directly after the start tag.
                if (image.getAnchorHref() != null)
                {
                    outputStream
                            .writeAttribute(NamespaceConstants.PL_OBJECT_URI, ANCHOR_HREF_ATTRIBUTE, image.getAnchorHref());
                }
                MarshallingUtils.writeAttributes(additionalAttributes, outputStream);
                writeHref(outputStream, image);
                outputStream.writeEndElement();
            }
            catch (XMLStreamException e)
            {
                throw new MarshallingException(
                        String.format("Error writing image {%s}%s", getNamespace(), getName()), e);
            }

        }
    }

    /**
     * Overloads rather than overrides the Link version; marshal here picks this one because image
     * is typed Image. An image whose only field is anchorHref is therefore not empty and is
     * written as an element carrying just that attribute.
     */
    protected boolean isEmptyValue(Image image)
    {
        return super.isEmptyValue(image) && image.getAnchorHref() == null;
    }

    private String getAnchorHrefAttribute(Map<QName, String> attributes)
    {
        return attributes.remove(new QName(NamespaceConstants.PL_OBJECT_URI, ANCHOR_HREF_ATTRIBUTE));
    }
}
