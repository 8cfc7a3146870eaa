/*
 * Reads and writes Image values as Atom link elements. It reuses the link handler's rel check,
 * attribute helpers and emptiness rule, and adds one attribute, anchorHref, qualified by the
 * object namespace. Reading collects the element's attributes and removes each known one as it is
 * read. Leftover attributes go to an optional callback, and the result is null when nothing
 * meaningful was present. Writing skips null or empty images entirely.
 */
package com.calbeto.data.api.marshalling.extension.handler.atom;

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

public class AtomImageHandler extends AtomLinkHandler implements AttributedFieldHandler
{
	private static final String ANCHOR_HREF_ATTRIBUTE = "anchorHref";

	public AtomImageHandler(String namespace, OverridableName name) {
		super( namespace, name );
	}

	@Override
	public Object unmarshal(XMLStreamReader inputStream) throws MarshallingException
	{
		// With a null callback, callbackRemainingAttributes returns at once and reports nothing.
		return unmarshal( null, inputStream );
	}

	@Override
	public Object unmarshal( UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream ) throws MarshallingException
	{
		verifyLinkStartTag( inputStream );

		Map<QName,String> attributeMap = getAttributeMap( inputStream );
		verifyRelAttribute( attributeMap );

		String href = getHrefAttribute( attributeMap );
		String title = getTitleAttribute( attributeMap );
		String type = getTypeAttribute( attributeMap );
		String target = getTargetAttribute( attributeMap );
		// Each getter removes its attribute from the map, so this must run before leftovers are
		// reported; otherwise anchorHref would also reach the callback as unhandled.
		String anchorHref = getAnchorHrefAttribute( attributeMap );

		callbackRemainingAttributes( attributeCallback, attributeMap );
		MarshallingUtils.skipElement( inputStream );

		// An empty href counts as missing: rel plus href="" and nothing else yields null, matching
		// what marshalEmpty writes, while a lone anchorHref still yields an Image.
		return (href != null && !href.equals("")) || title != null || type != null || target != null || anchorHref != null ? new Image( href, title, type, target, anchorHref ) : null;
	}

    @Override
    public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException
	{
		marshal( value, null, outputStream, marshalContext );
	}

	@Override
	public void marshal( Object value, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext ) throws MarshallingException
	{
		Image image = (Image) value;

		if (image == null || isEmptyValue( image ))
		{
			return;
		}

		try
		{
			writeLinkStartTag( outputStream);
			writeLinkAttributes( outputStream, image );

			// Written only when set; href is always written by writeLinkAttributes, as an empty
			// string when null.
			if (image.getAnchorHref() != null)
				outputStream.writeAttribute( NamespaceConstants.PL_OBJECT_URI, ANCHOR_HREF_ATTRIBUTE, image.getAnchorHref() );

			// Extra attributes go after the standard ones and before the end tag, while the writer
			// is still on this element's start tag.
			MarshallingUtils.writeAttributes( additionalAttributes, outputStream );

			outputStream.writeEndElement();
		}
		catch( XMLStreamException e )
		{
			throw new MarshallingException( String.format( "Error writing image {%s}%s", getNamespace(), getActualName() ), e);
		}
	}

	protected boolean isEmptyValue(Image image)
	{
		// An Image is empty only if the four link fields and anchorHref are all null; an href of
		// "" is not null, so it counts as content and gets written.
		return super.isEmptyValue( image ) && image.getAnchorHref() == null;
	}

	protected String getAnchorHrefAttribute( Map<QName,String> attributes )
	{
		return getAttribute( NamespaceConstants.PL_OBJECT_URI, ANCHOR_HREF_ATTRIBUTE, attributes );
	}
}
