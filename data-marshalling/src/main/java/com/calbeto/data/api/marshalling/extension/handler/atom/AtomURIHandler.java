/*
 * Maps java.net.URI values to and from Atom link elements whose href holds the URI text and whose
 * rel identifies the field. The rel is built from the namespace and name the same way
 * AtomLinkHandler builds it. Reading checks the element and rel, takes href out of a map of the
 * element's attributes, reports the remaining attributes to an optional callback and skips the
 * element. Only then does it parse the URI. Writing emits rel, href and any extra attributes, and
 * marshalEmpty writes href="" instead. The rel and attribute helpers are private, so subclasses
 * cannot change them.
 */
package com.calbeto.data.api.marshalling.extension.handler.atom;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.handler.AbstractXmlHandler;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class AtomURIHandler extends AbstractXmlHandler implements AttributedFieldHandler{

    private static final String LINK_ELEMENT = "link";
    private static final String REL_ATTRIBUTE = "rel";
    private static final String HREF_ATTRIBUTE = "href";

    private static final String REL_PATTERN_STRING = "(.+)#(.+)";
    private static final Pattern REL_PATTERN = Pattern.compile( REL_PATTERN_STRING );

    private final String relAttribute;

    public AtomURIHandler( String namespace, OverridableName name )
    {
        super( namespace, name );

        // Same rule as in AtomLinkHandler: "urn:x" with name "homepage" gives rel
        // "urn:x#homepage", and the Atom or a null namespace gives just "homepage".
        StringBuilder sb = new StringBuilder( 32 );
        if (!isAtomNamespace( namespace ))
        {
            sb.append( namespace ).append( '#');
        }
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
        verifyStartTag( inputStream, NamespaceConstants.ATOM_URI, LINK_ELEMENT );

        // Attributes are copied while the reader is still on the start tag, before skipElement
        // advances it.
        Map<QName,String> attributeMap = new HashMap<QName,String>();
        for (int i = 0; i < inputStream.getAttributeCount(); ++i)
        {
            attributeMap.put( inputStream.getAttributeName( i ), inputStream.getAttributeValue( i ) );
        }
        // rel is removed from the map here, so only href is left to take out before leftovers go
        // to the callback.
        verifyRelAttribute( attributeMap );
        String href = getLinkAttribute( null, HREF_ATTRIBUTE, attributeMap );
        callbackRemainingAttributes( attributeCallback, attributeMap );
        // The element is skipped before href is parsed, so a syntax error is reported after the
        // reader has already moved past the element.
        MarshallingUtils.skipElement( inputStream );

        try
        {
            // A missing href yields null; any present value, including "", goes to the URI
            // constructor, and a URISyntaxException is wrapped with the field's namespace and
            // name.
            return href == null ? null : new URI( href );
        }
        catch( URISyntaxException e )
        {
            throw new MarshallingException( String.format( "link href for {%s}%s does not contain a valid uri", getNamespace(), getActualName() ), e);
        }
    }

    @Override
    public void marshal(Object value, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException
    {
        marshal( value, null, outputStream, marshalContext );
    }

    @Override
    public void marshal(Object value, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException
    {
        // A null value writes nothing; any other value must be a URI, or the cast below throws
        // ClassCastException.
        if (value == null)
        {
            return;
        }

        URI uri = (URI) value;

        try
        {
            outputStream.writeStartElement(NamespaceConstants.ATOM_URI, LINK_ELEMENT);
            writeRelAttribute( outputStream );
            // toString gives the URI's string form, which unmarshal parses back with the URI
            // constructor.
            outputStream.writeAttribute( HREF_ATTRIBUTE, uri.toString() );
            MarshallingUtils.writeAttributes( additionalAttributes, outputStream );
            outputStream.writeEndElement();
        }
        catch( XMLStreamException e )
        {
            throw new MarshallingException( String.format( "Error writing uri {%s}%s", getNamespace(), getActualName() ), e);
        }
    }

    @Override
    public void marshalEmpty(XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException
    {
        marshalEmpty( null, outputStream, marshalContext );
    }

    /**
     * Same shape as the Link handler's empty element: rel, href="" and any extra attributes.
     */
    public void marshalEmpty(Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException
    {
        try
        {
            outputStream.writeStartElement(NamespaceConstants.ATOM_URI, LINK_ELEMENT);
            writeRelAttribute( outputStream );
            outputStream.writeAttribute( HREF_ATTRIBUTE, "" );
            MarshallingUtils.writeAttributes( additionalAttributes, outputStream );
            outputStream.writeEndElement();
        }
        catch( XMLStreamException e )
        {
            throw new MarshallingException( String.format( "Error writing empty link for uri {%s}%s", getNamespace(), getActualName() ), e);
        }
    }

    private void writeRelAttribute(XMLStreamWriter outputStream) throws XMLStreamException
    {
        outputStream.writeAttribute( REL_ATTRIBUTE, relAttribute );
    }

    private boolean isAtomNamespace(String namespace)
    {
        return namespace == null || namespace.equals( NamespaceConstants.ATOM_URI );
    }

    private void verifyRelAttribute( Map<QName,String> attributes ) throws MarshallingException
    {
        String relation = getLinkAttribute( null, REL_ATTRIBUTE, attributes );

        if (relation == null)
        {
            throw getBadRelAttributeException();
        }

        Matcher relationMatcher = REL_PATTERN.matcher( relation );
        // The greedy first group splits at the last '#', so "urn:a#b#home" gives namespace
        // "urn:a#b" and name "home"; both must equal this handler's namespace and actual name.
        if (relationMatcher.matches())
        {
            String namespace = relationMatcher.group( 1 );
            String name = relationMatcher.group( 2 );

            if (!namespace.equals( getNamespace() ) || !name.equals( getActualName()))
            {
                throw getBadRelAttributeException();
            }
        }
        else
        {
            // A rel with no usable '#' is valid only for a handler in the Atom or null namespace,
            // and must then equal the actual name.
            if( !isAtomNamespace( getNamespace() ) || !relation.equals( getActualName() ) )
            {
                throw getBadRelAttributeException();
            }
        }
    }

    private String getLinkAttribute( String namespace, String attributeName, Map<QName,String> attributes )
    {
        // Removing consumes the attribute so it is not reported as unhandled; a null namespace
        // maps to the no-namespace QName.
        return attributes.remove( new QName( namespace, attributeName ) );
    }

    private void callbackRemainingAttributes( UnhandledAttributeCallback attributeCallback, Map<QName,String> attributeMap )
    {
        if( attributeCallback == null )
        {
            return;
        }

        // Reached only with a non-null callback; a null or "" namespace URI both count as no
        // namespace.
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
