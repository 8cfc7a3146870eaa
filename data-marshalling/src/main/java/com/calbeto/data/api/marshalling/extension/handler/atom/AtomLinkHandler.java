/*
 * Maps Link values to and from Atom link elements identified by a rel attribute derived from the
 * handler's namespace and name. The constructor fixes the expected rel once. Writing emits that
 * rel together with href and the optional title, type and target. Reading checks the element name
 * and rel, then pulls out the same attributes. Reading works on a mutable map of the element's
 * attributes, from which each recognised attribute is removed, so whatever is left can be reported
 * to a caller-supplied callback. AtomImageHandler reuses the protected helpers.
 */
package com.calbeto.data.api.marshalling.extension.handler.atom;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class AtomLinkHandler extends AbstractXmlHandler implements AttributedFieldHandler {

    private static final String LINK_ELEMENT = "link";
    private static final String REL_ATTRIBUTE = "rel";
    private static final String HREF_ATTRIBUTE = "href";
    private static final String TITLE_ATTRIBUTE = "title";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String TARGET_ATTRIBUTE = "target";

    private static final String REL_PATTERN_STRING = "(.+)#(.+)";
    private static final Pattern REL_PATTERN = Pattern.compile( REL_PATTERN_STRING );

    private final String relAttribute;

    public AtomLinkHandler( String namespace, OverridableName name )
    {
        super( namespace, name );

        // The rel is "namespace#name" for a foreign namespace and just the name for the Atom
        // namespace or a null one; for example namespace "urn:x" with name "price" gives
        // "urn:x#price", while the Atom namespace gives "price".
        StringBuilder sb = new StringBuilder( 32 );
        if (!isAtomNamespace( namespace ))
        {
            sb.append( namespace ).append( '#');
        }
        // With a null name, a foreign namespace leaves "urn:x#" and the Atom namespace leaves an
        // empty rel.
        if (name != null)
        {
            sb.append( name.getActualName() );
        }

        relAttribute = sb.toString();
    }

    @Override
    public Object unmarshal(XMLStreamReader inputStream) throws MarshallingException
    {
        return unmarshal( null, inputStream );
    }

    @Override
    public Object unmarshal( UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream ) throws MarshallingException
    {
        // The element name and attributes are read while the reader sits on the start tag;
        // skipElement later moves past the element, so these reads must come first.
        verifyLinkStartTag( inputStream );

        Map<QName,String> attributeMap = getAttributeMap( inputStream );
        // Runs before the other getters, so rel is removed from the map and never reaches the
        // callback; it throws before any other attribute is examined.
        verifyRelAttribute( attributeMap );

        String href = getHrefAttribute( attributeMap );
        String title = getTitleAttribute( attributeMap );
        String type = getTypeAttribute( attributeMap );
        String target = getTargetAttribute( attributeMap );

        callbackRemainingAttributes( attributeCallback, attributeMap );
        MarshallingUtils.skipElement( inputStream );

        // A missing or empty href with no title, type or target gives null rather than an empty
        // Link, so the element written by marshalEmpty reads back as null.
        return (href != null && !href.equals("")) || title != null || type != null || target != null ? new Link( href, title, type, target ) : null;
    }

    @Override
    public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException
    {
        marshal( value, null, outputStream, marshalContext );
    }

    @Override
    public void marshal(Object value, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException
    {
        Link link = (Link) value;

        // An empty Link writes nothing at all, unlike marshalEmpty, which writes an element with
        // an empty href.
        if (link == null || isEmptyValue( link ))
        {
            return;
        }

        try
        {
            writeLinkStartTag( outputStream);
            writeLinkAttributes( outputStream, link );
            MarshallingUtils.writeAttributes( additionalAttributes, outputStream );
            outputStream.writeEndElement();
        }
        catch( XMLStreamException e )
        {
            throw new MarshallingException( String.format( "Error writing link {%s}%s", getNamespace(), getActualName() ), e);
        }
    }

    @Override
    public void marshalEmpty(XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException
    {
        marshalEmpty( null, outputStream, marshalContext );
    }

    /**
     * Writes an element with only rel, href="" and any extra attributes; unmarshal turns exactly
     * this shape back into null.
     */
    public void marshalEmpty(Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException
    {
        try
        {
            writeLinkStartTag( outputStream );
            writeRelAttribute( outputStream );
            outputStream.writeAttribute( HREF_ATTRIBUTE, "" );
            MarshallingUtils.writeAttributes( additionalAttributes, outputStream );
            outputStream.writeEndElement();
        }
        catch( XMLStreamException e )
        {
            throw new MarshallingException( String.format( "Error writing empty link {%s}%s", getNamespace(), getActualName() ), e);
        }
    }

    protected Map<QName,String> getAttributeMap( XMLStreamReader inputStream )
    {
        // A fresh map for every read; the getters below remove entries from it, so it must not be
        // shared between calls.
        Map<QName,String> attributeMap = new HashMap<QName,String>();
        for (int i = 0; i < inputStream.getAttributeCount(); ++i)
        {
            attributeMap.put( inputStream.getAttributeName( i ), inputStream.getAttributeValue( i ) );
        }
        return attributeMap;
    }

    protected void writeLinkAttributes(XMLStreamWriter outputStream, Link link) throws XMLStreamException
    {
        writeRelAttribute( outputStream );

        // href is always written, as "" when null, so a Link with only a title still carries an
        // href attribute.
        outputStream.writeAttribute(HREF_ATTRIBUTE, link.getHref() != null ? link.getHref() : "" );

        if (link.getTitle() != null)
            outputStream.writeAttribute( TITLE_ATTRIBUTE, link.getTitle() );

        if (link.getType() != null)
            outputStream.writeAttribute( TYPE_ATTRIBUTE, link.getType() );

        // target is the only link attribute qualified by the object namespace; title and type are
        // unqualified.
        if (link.getTarget() != null)
            outputStream.writeAttribute( NamespaceConstants.PL_OBJECT_URI, TARGET_ATTRIBUTE, link.getTarget() );
    }

    protected boolean isEmptyValue( Link link) {
        // Only nulls count as empty: a Link whose href is "" is written, yet it reads back as null
        // when no other field is set.
        return link.getHref() == null && link.getTitle() == null && link.getType() == null && link.getTarget() == null;
    }

    protected void writeLinkStartTag(XMLStreamWriter outputStream) throws XMLStreamException {
        outputStream.writeStartElement(NamespaceConstants.ATOM_URI, LINK_ELEMENT);
    }

    protected void verifyLinkStartTag(XMLStreamReader inputStream) throws MarshallingException {
        verifyStartTag(inputStream, NamespaceConstants.ATOM_URI, LINK_ELEMENT);
    }

    protected String getTargetAttribute( Map<QName,String> attributes )
    {
        return getAttribute( NamespaceConstants.PL_OBJECT_URI, TARGET_ATTRIBUTE, attributes );
    }

    protected String getTypeAttribute( Map<QName,String> attributes )
    {
        return getAttribute( null, TYPE_ATTRIBUTE, attributes );
    }

    protected String getTitleAttribute( Map<QName,String> attributes )
    {
        return getAttribute( null, TITLE_ATTRIBUTE, attributes );
    }

    protected String getHrefAttribute( Map<QName,String> attributes )
    {
        return getAttribute( null, HREF_ATTRIBUTE, attributes );
    }

    protected void writeRelAttribute(XMLStreamWriter outputStream) throws XMLStreamException
    {
        outputStream.writeAttribute( REL_ATTRIBUTE, relAttribute);
    }

    protected boolean isAtomNamespace(String namespace)
    {
        // A null namespace is treated like the Atom namespace, which drops the "namespace#" prefix
        // from the rel.
        return namespace == null || namespace.equals( NamespaceConstants.ATOM_URI );
    }

    protected void verifyRelAttribute( Map<QName,String> attributes ) throws MarshallingException
    {
        String relation = getAttribute( null, REL_ATTRIBUTE, attributes);

        if (relation == null)
        {
            throw getBadRelAttributeException();
        }

        Matcher relationMatcher = REL_PATTERN.matcher( relation );
        if (relationMatcher.matches())
        {
            String namespace = relationMatcher.group( 1 );
            String name = relationMatcher.group( 2 );

            // A qualified rel must match both parts exactly; a handler with a null namespace
            // rejects every qualified rel here.
            if (!namespace.equals( getNamespace() ) || !name.equals( getActualName()))
            {
                throw getBadRelAttributeException();
            }
        }
        else
        {
            // An unqualified rel is accepted only by a handler in the Atom or null namespace, and
            // only when it equals the actual name.
            if( !isAtomNamespace( getNamespace() ) || !relation.equals( getActualName() ) )
            {
                throw getBadRelAttributeException();
            }
        }
    }

    protected String getAttribute( String namespace, String attributeName, Map<QName,String> attributes )
    {
        // Removes rather than reads, so each attribute is consumed once and the map ends up
        // holding only unrecognised ones; a null namespace becomes the no-namespace URI inside
        // QName and so matches unprefixed attributes.
        return attributes.remove( new QName( namespace, attributeName ) );
    }

    protected void callbackRemainingAttributes( UnhandledAttributeCallback attributeCallback, Map<QName,String> attributeMap )
    {
        if (attributeCallback == null)
        {
            return;
        }

        // Runs after every known attribute has been removed, so only unexpected attributes are
        // reported; a null or "" namespace both go to the no-namespace callback.
        for( QName attributeName : attributeMap.keySet() )
        {
            String namespace = attributeName.getNamespaceURI();
            if( namespace == null || namespace.equals( "" ) )
            {
                attributeCallback.unhandledAttributeInNoNamespace( attributeName.getLocalPart(), attributeMap.get( attributeName ) );
            }
            else
            {
                attributeCallback.unhandledAttributeInOtherNamespace( namespace, attributeName.getLocalPart(), attributeMap.get( attributeName ) );
            }
        }
    }

    private MarshallingException getBadRelAttributeException()
    {
        return new MarshallingException( String.format( "Link must have rel attribute with value %s#%s", getNamespace(), getActualName() ) );
    }

}
